<%-- the submission page: LoadSubmissionAction (/views/loadSubmission.action?objId=PS..) and the
     EditSubmissionAction steps under /submission, which show the submission again after their change.
     The forms post objId plus the fields each step reads (message, type, title, comment, projectId, replacedById). --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<ww:if test="object != null">
<ww:set name="sub" value="object"/>
<h1>Submission <ww:property value="#sub.submissionId"/></h1>
<table class="properties" id="submission">
  <tr><th>Title</th><td><ww:property value="#sub.title"/></td></tr>
  <tr><th>Type</th><td><ww:property value="#sub.type.displayName"/></td></tr>
  <tr><th>Status</th><td id="status"><ww:property value="displayStatus"/></td></tr>
  <tr><th>Projects</th><td><ww:iterator value="#sub.projects" status="st"><ww:if test="!#st.first">, </ww:if><ww:property value="nickname"/></ww:iterator>
    <ww:if test="canEdit()"> (<a href="<%= ctx %>/submission/loadAddRemoveProject.action?objId=<ww:property value="#sub.submissionId"/>">change</a>)</ww:if></td></tr>
  <ww:if test="lastSubmitEvent != null"><tr><th>Submitted</th><td><ww:property value="lastSubmitEvent.timestamp"/> by <ww:property value="lastSubmitEvent.submitter.name"/></td></tr></ww:if>
  <ww:if test="processingState != null">
  <tr><th>Processing</th><td id="processing"><ww:if test="processingState.needsProcessing">waiting for processing</ww:if><ww:else>nothing to process</ww:else><ww:if test="processingState.beingProcessed">, being processed</ww:if>
    <ww:if test="processingState.notes != null"><pre class="notes"><ww:property value="processingState.notes"/></pre></ww:if></td></tr>
  </ww:if>
</table>
<ww:if test="dataVisible"><p><a href="<%= ctx %>/loadObject.action?objCls=Submission&amp;objId=<ww:property value="#sub.submissionId"/>">Data of this submission</a></p></ww:if>
<ww:if test="visibleReplacementSubmissionIds.size > 0"><p>Replaced by:
  <ww:iterator value="visibleReplacementSubmissionIds"><a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property/>"><ww:property/></a> </ww:iterator></p></ww:if>

<h2>History</h2>
<table class="list" id="history">
  <tr><th>Date</th><th>Event</th><th>By</th><th>Note</th><th>Data</th><ww:if test="userIsDeveloper"><th></th></ww:if></tr>
  <ww:iterator value="#sub.history">
  <tr><td><ww:property value="timestamp"/></td><td><ww:property value="type.displayName"/></td><td><ww:property value="submitter.name"/></td>
    <td><ww:property value="note"/></td>
    <td><ww:if test="dataDescription != null"><a href="<%= ctx %>/submission/downloadSubmissionData.action?submissionEventId=<ww:property value="id"/>"><ww:property value="dataDescription"/></a></ww:if></td>
    <ww:if test="userIsDeveloper"><td><a href="<%= ctx %>/submission/loadEditEvent.action?objId=<ww:property value="id"/>">edit</a></td></ww:if></tr>
  </ww:iterator>
</table>

<ww:if test="commentable">
<h2>Comment</h2>
<form action="<%= ctx %>/submission/addComment.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  <textarea name="comment" rows="3" cols="60"></textarea><br/>
  <input type="submit" value="Add comment"/>
</form>
</ww:if>

<ww:if test="canEdit() && !@org.dramevel.Global@isDefaultToLiveSchema()">
<h2>Workflow</h2>
<ww:if test="hasWarnings()">
<form action="<%= ctx %>/submission/acceptWarningsEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  <ww:if test="userIsDeveloper">On behalf of user ID <input type="text" name="message" size="15"/></ww:if>
  <input type="submit" value="Accept the warnings"/>
</form>
</ww:if>
<ww:if test="approvable && canApprove()">
<form action="<%= ctx %>/submission/approveEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  <input type="submit" value="Approve"/>
</form>
</ww:if>
<ww:if test="unapprovable && canApprove()">
<form action="<%= ctx %>/submission/unapproveEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  <input type="submit" value="Withdraw the approval"/>
</form>
</ww:if>
<ww:if test="rejectable">
<form action="<%= ctx %>/submission/rejectEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  <input type="submit" value="Reject"/>
</form>
</ww:if>
<ww:if test="retirable">
<form action="<%= ctx %>/submission/retireEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  Reason <input type="text" name="message" size="40"/> <input type="submit" value="Retire"/>
</form>
</ww:if>
<ww:if test="deleteable">
<form action="<%= ctx %>/submission/deleteEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  <input type="submit" value="Delete"/>
</form>
</ww:if>
<ww:if test="replaceable">
<form action="<%= ctx %>/submission/addReplacementEvent.action" method="post">
  <input type="hidden" name="replacesId" value="<ww:property value="#sub.submissionId"/>"/>
  Replaced by submission <input type="text" name="replacedById" size="10"/> <input type="submit" value="Record"/>
</form>
</ww:if>
</ww:if>

<ww:if test="userIsDeveloper && !@org.dramevel.Global@isDefaultToLiveSchema()">
<h2>Developer</h2>
<ww:if test="pending">
<form action="<%= ctx %>/submission/switchStatusEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  Comment <input type="text" name="message" size="40"/>
  <input type="submit" value="<ww:if test="inError">Leave the error status</ww:if><ww:else>Set the error status</ww:else>"/>
</form>
</ww:if>
<form action="<%= ctx %>/submission/editTypeEditSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  <select name="type"><ww:iterator value="@org.dramevel.model.submission.SubmissionType@getAllSortedByName()">
    <option value="<ww:property value="shortName"/>" <ww:if test="#sub.type == top">selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator>
  </select> <input type="submit" value="Change the type"/>
</form>
<form action="<%= ctx %>/submission/editSubmission.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#sub.submissionId"/>"/>
  Title <input type="text" name="title" size="60" value="<ww:property value="#sub.title"/>"/> <input type="submit" value="Save the title"/>
</form>
<p><a href="<%= ctx %>/submission/loadSubmissionProcessingStates.action">Submissions waiting for processing</a></p>
</ww:if>
</ww:if>
<ww:else><h1>Submission</h1><p>No submission was found.</p></ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
