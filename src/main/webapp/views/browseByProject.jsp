<%-- BrowseByProject: projects with their number of submissions (approved ones, plus pending ones off the live
     site); parameters showDefunct, showDrameVel, showUserProjectsOnly, divideByType (views/browseByProjectByType.jsp) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Submissions by project</h1>
<table class="list" id="projects">
  <tr><th>Project</th><th>Name</th><th>Principal investigator</th><th>Submissions</th></tr>
  <ww:iterator value="projects">
  <tr><td><a href="<%= ctx %>/submission/loadSubmissions.action?projectId=<ww:property value="getId(top)"/>"><ww:property/></a></td>
    <td><ww:property value="getName(top)"/></td><td><ww:property value="getPrincipalInvestigator(top)"/></td>
    <td><a href="<%= ctx %>/projectSubmissionsOverview.action?PId=<ww:property value="getId(top)"/>"><ww:property value="getNumSubmissions(top)"/></a></td></tr>
  </ww:iterator>
</table>
<p><a href="<%= ctx %>/browseByProject.action?divideByType=true">By submission type</a> | <a href="<%= ctx %>/browseByUser.action">By submitter</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
