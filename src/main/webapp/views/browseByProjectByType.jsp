<%-- BrowseByProject with divideByType=true: the number of submissions of each type in each project --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Submissions by project and type</h1>
<table class="list" id="projects">
  <tr><th>Project</th><th>Name</th><th>Principal investigator</th><th>Type</th><th>Submissions</th></tr>
  <ww:iterator value="projects"><ww:set name="nick" value="top"/>
    <ww:iterator value="getTypes(#nick)">
  <tr><td><a href="<%= ctx %>/submission/loadSubmissions.action?projectId=<ww:property value="getId(#nick)"/>"><ww:property value="#nick"/></a></td>
    <td><ww:property value="getName(#nick)"/></td><td><ww:property value="getPrincipalInvestigator(#nick)"/></td>
    <td><ww:property value="displayName"/></td><td><ww:property value="getNumSubmissions(#nick, top)"/></td></tr>
    </ww:iterator>
  </ww:iterator>
</table>
<p><a href="<%= ctx %>/browseByProject.action">All types together</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
