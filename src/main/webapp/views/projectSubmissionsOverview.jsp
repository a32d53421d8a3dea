<%-- view of projectSubmissionsOverview (ProjectSubmissionsOverviewAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Project submissions overview</h1>
<table class="properties">
  <tr><th>Start date</th><td><ww:property value="startDate"/></td></tr>
</table>
<ww:if test="project != null"><h3>Project</h3><p><ww:if test="project instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(project, null)"/>"><ww:property value="project.name"/></a> <ww:property value="project.accessionId"/></ww:if><ww:else><ww:property value="project"/></ww:else></p></ww:if>
<ww:if test="results != null && results.size > 0"><h3>Results</h3><ul class="results"><ww:iterator value="results"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
