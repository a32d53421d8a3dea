<%-- after a pathway upload (UploadPathwayAction.execute): the submission and its events; on an error
     the form again --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="hasErrors() || submission == null">
<h1>Upload a pathway</h1>
<%@ include file="/submission/uploadPathwayForm.jspf" %>
</ww:if>
<ww:else>
<h1>Pathway uploaded</h1>
<table class="properties">
  <tr><th>Submission</th><td class="submissionId"><a href="<%= request.getContextPath() %>/views/loadSubmission.action?objId=<ww:property value="submission.submissionId"/>"><ww:property value="submission.submissionId"/></a></td></tr>
  <tr><th>Pathway</th><td class="title"><a href="<%= request.getContextPath() %>/dbSearch.action?query=<ww:property value="@java.net.URLEncoder@encode(submission.title, 'UTF-8')"/>"><ww:property value="submission.title"/></a></td></tr>
  <tr><th>Status</th><td><ww:property value="submission.status.displayName"/></td></tr>
</table>
<h2>Events</h2>
<ul><ww:iterator value="submission.history"><li><ww:property value="timestamp"/> <ww:property value="type.displayName"/> <ww:property value="dataDescription"/></li></ww:iterator></ul>
<p><a href="<%= request.getContextPath() %>/submission/loadUploadPathway.action">Upload another</a></p>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
