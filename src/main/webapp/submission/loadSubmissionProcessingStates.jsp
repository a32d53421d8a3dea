<%-- LoadSubmissionProcessingStates (developers): submissions waiting for SubmissionManager, oldest first, with the
     forms of UpdateSubmissionProcessingStatesAction (prioritize/reset take stateId; update takes submissionId,
     needsProcessing, priority and comes back here through redirect) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Submissions waiting for processing</h1>
<table class="list" id="states">
  <tr><th>Submission</th><th>Type</th><th>Status</th><th>Waiting since</th><th>Processing</th><th>Notes</th><th></th></tr>
  <ww:iterator value="processingStates">
  <tr><td><a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="submissionId"/>"><ww:property value="submissionId"/></a></td>
    <td><ww:property value="getSubmissionType(submissionId).displayName"/></td><td><ww:property value="getSubmissionStatus(submissionId).displayName"/></td>
    <td><ww:property value="getDateString(timestamp)"/></td><td><ww:property value="getStatusString(top)"/></td>
    <td><ww:if test="notes != null"><pre class="notes"><ww:property value="notes"/></pre></ww:if></td>
    <td><form action="<%= ctx %>/submission/prioritizeUpdateSubmissionProcessingStates.action" method="post"><input type="hidden" name="stateId" value="<ww:property value="id"/>"/><input type="submit" value="First"/></form>
      <form action="<%= ctx %>/submission/resetUpdateSubmissionProcessingStates.action" method="post"><input type="hidden" name="stateId" value="<ww:property value="id"/>"/><input type="submit" value="Reset"/></form></td></tr>
  </ww:iterator>
</table>
<h2>Change a submission's processing</h2>
<form action="<%= ctx %>/submission/updateSubmissionProcessingStates.action" method="post">
  <input type="hidden" name="redirect" value="/submission/loadSubmissionProcessingStates.action"/>
  Submission <input type="text" name="submissionId" size="10"/>
  <select name="needsProcessing"><option value="true">needs processing</option><option value="false">needs no processing</option></select>
  <select name="priority"><option value="">keep its place</option><option value="High">first</option><option value="Low">last</option></select>
  <input type="submit" value="Save"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
