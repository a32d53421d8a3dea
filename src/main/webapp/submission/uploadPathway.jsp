<%-- view of uploadPathway (UploadPathwayAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:property value="title"/></h1>
<table class="properties">
  <tr><th>Data file</th><td><ww:property value="dataFile"/></td></tr>
  <tr><th>Dev submit project nickname</th><td><ww:property value="devSubmitProjectNickname"/></td></tr>
  <tr><th>Dev submit submission id</th><td><ww:property value="devSubmitSubmissionId"/></td></tr>
  <tr><th>Dev submit user id</th><td><ww:property value="devSubmitUserId"/></td></tr>
  <tr><th>Project id</th><td><ww:property value="projectId"/></td></tr>
  <tr><th>Submission id</th><td><ww:property value="submissionId"/></td></tr>
  <tr><th>Submission type</th><td><ww:property value="submissionType"/></td></tr>
</table>
<ww:if test="existingSubmissions != null && existingSubmissions.size > 0"><h3>Existing submissions</h3><ul class="existingSubmissions"><ww:iterator value="existingSubmissions"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="submission != null"><h3>Submission</h3><p><ww:if test="submission instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(submission, null)"/>"><ww:property value="submission.name"/></a> <ww:property value="submission.accessionId"/></ww:if><ww:else><ww:property value="submission"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
