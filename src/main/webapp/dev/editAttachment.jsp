<%-- the stored attachments and the upload form (EditAttachmentAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Attachments</h1>
<form action="<%= request.getContextPath() %>/dev/saveEditAttachment.action" method="post" enctype="multipart/form-data">
  File <input type="file" name="dataFile"/>
  Property <input type="text" name="property" size="20"/>
  <input type="submit" value="Upload"/>
</form>
<table class="list">
  <tr><th>Id</th><th>Name</th><th>Type</th><th>Size</th><th>Property</th><th>By</th><th>Updated</th><th></th></tr>
<ww:iterator value="attachments">
  <tr><td><ww:property value="id"/></td>
      <td><a href="<%= request.getContextPath() %>/download.action?id=<ww:property value="id"/>"><ww:property value="name"/></a></td>
      <td><ww:property value="mimeType.displayName"/></td><td><ww:property value="getFormattedSize(top)"/></td>
      <td><ww:property value="property"/></td><td><ww:property value="userId"/></td><td><ww:property value="lastUpdated"/></td>
      <td><form action="<%= request.getContextPath() %>/dev/deleteEditAttachment.action" method="post" onsubmit="return confirm('Delete this attachment?');">
        <input type="hidden" name="id" value="<ww:property value="id"/>"/><input type="submit" value="Delete"/></form></td></tr>
</ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
