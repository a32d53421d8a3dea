<%-- view of commonFileAccess (CommonFileAccessAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Common file access</h1>
<table class="properties">
  <tr><th>Content type</th><td><ww:property value="contentType"/></td></tr>
  <tr><th>File size</th><td><ww:property value="fileSize"/></td></tr>
  <tr><th>Filename</th><td><ww:property value="filename"/></td></tr>
  <tr><th>Last modified</th><td><ww:property value="lastModified"/></td></tr>
  <tr><th>Show file size</th><td><ww:property value="showFileSize"/></td></tr>
  <tr><th>Show last modified</th><td><ww:property value="showLastModified"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
