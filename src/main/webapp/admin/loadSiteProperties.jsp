<%-- the site's settings and state (LoadSitePropertiesAction), the alert message form and the wiki update request --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Site properties</h1>
<table class="properties">
  <tr><th>Time</th><td><ww:property value="currentTimestamp"/></td></tr>
  <tr><th>Java</th><td><ww:property value="jvmVersion"/></td></tr>
  <tr><th>Memory (MB)</th><td><ww:property value="jvmUsedMemory"/> used of <ww:property value="jvmTotalMemory"/>, at most <ww:property value="jvmMaxMemory"/> (<ww:property value="jvmMemoryPercentage"/>%)</td></tr>
  <tr><th>System</th><td><ww:property value="osSystem"/> (<ww:property value="osArchitecture"/>)</td></tr>
  <tr><th>Database</th><td><ww:property value="dbUserName"/> @ <ww:property value="dbUrl"/> (<ww:property value="dbVersion"/>)</td></tr>
  <tr><th>Resource wiki updated</th><td><ww:property value="rsrcWikiTimestamp"/></td></tr>
  <tr><th>VIP wiki updated</th><td><ww:property value="vipWikiTimestamp"/></td></tr>
  <tr><th>Wiki update requested</th><td><ww:property value="wikiUpdateRequested"/></td></tr>
</table>
<h3>Alert and submissions</h3>
<form action="<%= request.getContextPath() %>/admin/updateLoadSiteProperties.action" method="post">
  <p>Alert message (wiki markup, empty for none)<br/><textarea name="alertMessage" rows="3" cols="80"><ww:property value="siteManager.alertMessage"/></textarea></p>
  <p><label><input type="checkbox" name="submissionEnabled" value="true" <ww:if test="siteManager.submissionEnabled">checked="checked"</ww:if>/> submissions enabled</label></p>
  <p><input type="submit" value="Update"/></p>
</form>
<h3>Request a wiki update</h3>
<form action="<%= request.getContextPath() %>/admin/requestWikiUpdateLoadSiteProperties.action" method="post">
  <select name="spaceKey"><option value="rsrc">Resources</option><option value="vip">VIP</option></select> <input type="submit" value="Request"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
