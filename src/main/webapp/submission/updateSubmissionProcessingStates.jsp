<%-- UpdateSubmissionProcessingStatesAction (execute without redirect, prioritize, reset): the outcome --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Submission processing</h1>
<ww:if test="!hasErrors()"><p>Saved.</p></ww:if>
<p><a href="<%= request.getContextPath() %>/submission/loadSubmissionProcessingStates.action">Submissions waiting for processing</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
