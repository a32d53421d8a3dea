<%-- answer to the page edit form (PageAction.ajaxEdit): the errors, or the saved page --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<ww:if test="actionErrors.size > 0"><ul class="errors"><ww:iterator value="actionErrors"><li><ww:property escape="false"/></li></ww:iterator></ul></ww:if>
<ww:else><div class="pageSaved" data-key="<ww:property value="key"/>" data-needs-approval="<ww:property value="needsApproval"/>">Saved. <ww:if test="page != null"><ww:property value="page.html" escape="false"/></ww:if></div></ww:else>
