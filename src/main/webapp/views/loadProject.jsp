<%-- one project by id or nick (LoadProjectAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="project != null">
<h1><ww:property value="project.name"/></h1>
<table class="properties">
  <tr><th>Nickname</th><td><ww:property value="project.nickname"/></td></tr>
  <ww:if test="project.principalInvestigator != null"><tr><th>Principal investigator</th><td><ww:property value="project.principalInvestigator.name"/></td></tr></ww:if>
  <ww:if test="project.url != null"><tr><th>Web site</th><td><a href="<ww:property value="project.url"/>"><ww:property value="project.url"/></a></td></tr></ww:if>
  <ww:if test="project.host != null"><tr><th>Host</th><td><ww:if test="project.hostUrl != null"><a href="<ww:property value="project.hostUrl"/>"><ww:property value="project.host"/></a></ww:if><ww:else><ww:property value="project.host"/></ww:else></td></tr></ww:if>
  <ww:if test="project.grantId != null"><tr><th>Grant</th><td><ww:property value="project.grantId"/></td></tr></ww:if>
  <tr><th>Active</th><td><ww:if test="project.active">yes</ww:if><ww:else>no</ww:else></td></tr>
  <ww:if test="project.consortium"><tr><th>Consortium</th><td>yes</td></tr></ww:if>
  <ww:if test="project.pgrnMember"><tr><th>Network member</th><td>yes</td></tr></ww:if>
  <ww:if test="project.nhlbiMember"><tr><th>NHLBI member</th><td>yes</td></tr></ww:if>
</table>
<ww:if test="userIsAdmin"><p><a href="<%= request.getContextPath() %>/admin/loadEditProject.action?id=<ww:property value="project.id"/>">Edit</a></p></ww:if>
</ww:if>
<p><a href="<%= request.getContextPath() %>/loadProjects.action">All projects</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
