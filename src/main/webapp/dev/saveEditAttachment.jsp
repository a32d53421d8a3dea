<%-- an uploaded attachment (EditAttachmentAction.save); on input the errors are shown above --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Upload attachment</h1>
<ww:if test="fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul></ww:if>
<ww:if test="!hasErrors()"><p class="messages">The attachment is stored.</p></ww:if>
<p><a href="<%= request.getContextPath() %>/dev/editAttachment.action">Attachments</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
