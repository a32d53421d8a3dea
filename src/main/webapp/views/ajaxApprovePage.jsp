<%-- answer to the approve form of a page (PageAction.ajaxApprove) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<ww:if test="actionErrors.size > 0"><ul class="errors"><ww:iterator value="actionErrors"><li><ww:property escape="false"/></li></ww:iterator></ul></ww:if>
<ww:else><div class="pageApproved" data-key="<ww:property value="key"/>">Approved.</div></ww:else>
