<%-- ProjectSubmissionsOverviewAction: every submission of project PId (optionally submitted after startDate) with
     its last action, last comment and, for retired ones, the reason and replacements --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Submissions of <ww:property value="project.nickname"/></h1>
<table class="list" id="overview">
  <tr><th>Submission</th><th>Type</th><th>Submitted</th><th>Last action</th><th>On</th><th>Last comment</th><th>Retired because</th><th>Replaced by</th></tr>
  <ww:iterator value="results">
  <tr><td><a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="submissionId"/>"><ww:property value="submissionId"/></a></td>
    <td><ww:property value="submissionType.displayName"/></td><td><ww:property value="dateSubmitted"/></td>
    <td><ww:property value="lastAction.displayName"/></td><td><ww:property value="dateOfLastAction"/></td>
    <td><ww:property value="lastComment"/></td><td><ww:property value="reason"/></td><td><ww:property value="replacedBy"/></td></tr>
  </ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
