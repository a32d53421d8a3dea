<%-- view of updateSubmissionProcessingStates (UpdateSubmissionProcessingStatesAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Update submission processing states</h1>
<table class="properties">
  <tr><th>Submission id</th><td><ww:property value="submissionId"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
