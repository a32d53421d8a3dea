<%-- BrowseByUser: submitters (sorted by last name) with their number of submissions --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Submissions by submitter</h1>
<table class="list" id="users">
  <tr><th>Submitter</th><th>Submissions</th></tr>
  <ww:iterator value="users">
  <tr><td><ww:property value="getName(top)"/> (<ww:property value="getUserId(top)"/>)</td>
    <td><a href="<%= ctx %>/submission/loadSubmissions.action?submitterId=<ww:property value="getUserId(top)"/>"><ww:property value="getNumSubmissions(top)"/></a></td></tr>
  </ww:iterator>
</table>
<p><a href="<%= ctx %>/browseByProject.action">By project</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
