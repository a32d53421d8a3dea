<%-- view of dbStats (DbStatsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Db stats</h1>
<table class="properties">
  <tr><th>Stat date</th><td><ww:property value="statDate"/></td></tr>
</table>
<ww:if test="systemStats != null && systemStats.size > 0"><h3>System stats</h3><ul class="systemStats"><ww:iterator value="systemStats"><li><ww:property/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
