<%-- the projects (LoadProjectsAction; type=consortia for consortia only, orderBy=pi, includeDefunctProjects) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Projects</h1>
<table class="list">
  <tr><th>Project</th><th>Nickname</th><th>Principal investigator</th></tr>
<ww:iterator value="selectedProjects">
  <tr><td><a href="<%= request.getContextPath() %>/loadProject.action?id=<ww:property value="id"/>"><ww:property value="name"/></a></td>
      <td><ww:property value="nickname"/></td><td><ww:property value="principalInvestigator.name"/></td></tr>
</ww:iterator>
</table>
<ww:if test="pseudoProjects != null && pseudoProjects.size > 0">
<h3>Other contributors</h3>
<ul><ww:iterator value="pseudoProjects"><li><ww:property value="name"/></li></ww:iterator></ul>
</ww:if>
<ww:if test="userIsAdmin"><p><a href="<%= request.getContextPath() %>/admin/loadEditProject.action">New project</a></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
