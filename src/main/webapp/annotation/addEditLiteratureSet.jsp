<%-- Fragment of EditLiteratureSetAction.add: the paper added to the literature set --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<ww:if test="literature != null"><li class="literature" id="pmid<ww:property value="pmid"/>"><a href="<%= request.getContextPath() %>/pmid/<ww:property value="pmid"/>"><ww:property value="literature.title"/></a>
  <ww:property value="literature.journal"/> PMID <ww:property value="pmid"/></li></ww:if>
