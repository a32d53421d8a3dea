<%-- EditEventAction (load, execute, updateData; developers): one event of a submission's history. The first form
     posts the event's fields (model-driven: note, type), the second uploads its data file (dataFile). --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Event <ww:property value="objId"/> of submission <ww:property value="submissionId"/></h1>
<ww:if test="object != null">
<table class="properties" id="event">
  <tr><th>Date</th><td><ww:property value="object.timestamp"/></td></tr>
  <tr><th>By</th><td><ww:property value="object.submitter.name"/></td></tr>
  <tr><th>Data</th><td><ww:if test="object.dataDescription != null"><a href="<%= ctx %>/submission/downloadSubmissionData.action?submissionEventId=<ww:property value="object.id"/>"><ww:property value="object.dataDescription"/></a></ww:if></td></tr>
</table>
<form action="<%= ctx %>/submission/editEvent.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.id"/>"/>
  <select name="type"><ww:iterator value="@org.dramevel.model.submission.SubmissionEventType@getAllSortedByName()">
    <option value="<ww:property value="shortName"/>" <ww:if test="object.type == top">selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator>
  </select><br/>
  Note <input type="text" name="note" size="60" value="<ww:property value="object.note"/>"/>
  <input type="submit" value="Save"/>
</form>
<form action="<%= ctx %>/submission/updateDataEditEvent.action" method="post" enctype="multipart/form-data">
  <input type="hidden" name="objId" value="<ww:property value="object.id"/>"/>
  <ww:if test="fieldErrors.dataFile != null"><ul class="errors"><ww:iterator value="fieldErrors.dataFile"><li><ww:property/></li></ww:iterator></ul></ww:if>
  Data file <input type="file" name="dataFile"/> <input type="submit" value="Upload"/>
</form>
<p><a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="submissionId"/>">Back to the submission</a></p>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
