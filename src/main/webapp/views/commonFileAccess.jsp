<%-- one file of the common folder (CommonFileAccessAction.execute) and its download link --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:property value="filename"/></h1>
<table class="properties">
  <tr><th>Type</th><td><ww:property value="contentType"/></td></tr>
  <ww:if test="showFileSize"><tr><th>Size</th><td><ww:property value="fileSize"/></td></tr></ww:if>
  <ww:if test="showLastModified"><tr><th>Last modified</th><td><ww:property value="lastModified"/></td></tr></ww:if>
</table>
<p><a href="<%= request.getContextPath() %>/downloadCommonFileAccess.action?filename=<ww:property value="@org.dramevel.web.HtmlUtils@urlEncode(filename)"/>">Download</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
