<%-- view of listAbandonedSubmissions (ListAbandonedSubmissionsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>List abandoned submissions</h1>
<ww:if test="results != null && results.size > 0"><h3>Results</h3><ul class="results"><ww:iterator value="results"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
