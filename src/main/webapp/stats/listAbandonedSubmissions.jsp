<%-- submissions their owners left (ListAbandonedSubmissionsAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Abandoned submissions</h1>
<table class="list" id="results">
  <tr><th>Submission</th><th>Project</th><th>Last event</th><th>On</th></tr>
<ww:iterator value="results">
  <tr><td><a href="<%= request.getContextPath() %>/views/loadSubmission.action?objId=<ww:property value="submissionId"/>"><ww:property value="submissionId"/></a></td>
      <td><ww:property value="project"/></td><td><ww:property value="lastUserEvent"/></td><td><ww:property value="lastUserUpdatedDate"/></td></tr>
</ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
