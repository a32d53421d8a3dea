<%-- after EditSubmissionAction.reject: the rejection is recorded; the data is removed by the submission processing --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Submission <ww:property value="objId"/> rejected</h1>
<ww:if test="!hasActionErrors()">
<p>The rejection is recorded<ww:if test="processingState != null && processingState.needsProcessing">; its data is removed from the preview site when the submission is next processed</ww:if>.</p>
</ww:if>
<p><a href="<%= request.getContextPath() %>/views/loadSubmission.action?objId=<ww:property value="objId"/>">Back to the submission</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
