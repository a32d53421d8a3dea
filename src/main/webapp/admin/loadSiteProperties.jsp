<%-- view of loadSiteProperties (LoadSitePropertiesAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load site properties</h1>
<table class="properties">
  <tr><th>Alert message</th><td><ww:property value="alertMessage"/></td></tr>
  <tr><th>Current timestamp</th><td><ww:property value="currentTimestamp"/></td></tr>
  <tr><th>Db url</th><td><ww:property value="dbUrl"/></td></tr>
  <tr><th>Db user name</th><td><ww:property value="dbUserName"/></td></tr>
  <tr><th>Db version</th><td><ww:property value="dbVersion"/></td></tr>
  <tr><th>Jvm free memory</th><td><ww:property value="jvmFreeMemory"/></td></tr>
  <tr><th>Jvm max memory</th><td><ww:property value="jvmMaxMemory"/></td></tr>
  <tr><th>Jvm memory percentage</th><td><ww:property value="jvmMemoryPercentage"/></td></tr>
  <tr><th>Jvm total memory</th><td><ww:property value="jvmTotalMemory"/></td></tr>
  <tr><th>Jvm used memory</th><td><ww:property value="jvmUsedMemory"/></td></tr>
  <tr><th>Jvm version</th><td><ww:property value="jvmVersion"/></td></tr>
  <tr><th>Os architecture</th><td><ww:property value="osArchitecture"/></td></tr>
  <tr><th>Os system</th><td><ww:property value="osSystem"/></td></tr>
  <tr><th>Rsrc wiki timestamp</th><td><ww:property value="rsrcWikiTimestamp"/></td></tr>
  <tr><th>Submission enabled</th><td><ww:property value="submissionEnabled"/></td></tr>
  <tr><th>Vip wiki timestamp</th><td><ww:property value="vipWikiTimestamp"/></td></tr>
  <tr><th>Wiki update requested</th><td><ww:property value="wikiUpdateRequested"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
