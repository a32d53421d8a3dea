<%-- an attachment deleted (EditAttachmentAction.delete) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Delete attachment</h1>
<ww:if test="actionErrors.size == 0"><p class="messages">The attachment is deleted.</p></ww:if>
<p><a href="<%= request.getContextPath() %>/dev/editAttachment.action">Attachments</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
