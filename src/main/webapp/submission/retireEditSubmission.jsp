<%-- after EditSubmissionAction.retire: success when the retirement is recorded, input when the submission can't be retired yet --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Retire submission <ww:property value="objId"/></h1>
<ww:if test="!hasActionErrors() && !hasActionMessages()">
<p>The retirement is recorded; its data is removed when the submission is next processed.</p>
</ww:if>
<p><a href="<%= request.getContextPath() %>/views/loadSubmission.action?objId=<ww:property value="objId"/>">Back to the submission</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
