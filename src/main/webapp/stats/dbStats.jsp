<%-- the collected database statistics (DbStatsAction, table PgkbStatistic, category system) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Database statistics</h1>
<p>Collected: <ww:property value="statDate"/></p>
<table class="list" id="systemStats">
  <tr><th></th><th>Live</th><th>Preview</th><th>Common</th></tr>
<ww:iterator value="systemStats">
  <tr><th><ww:property value="key.displayName"/></th>
      <td><ww:if test="value.LIVE != null"><ww:property value="formatNumber(value.LIVE)"/></ww:if></td>
      <td><ww:if test="value.PREVIEW != null"><ww:property value="formatNumber(value.PREVIEW)"/></ww:if></td>
      <td><ww:if test="value.COMMON != null"><ww:property value="formatNumber(value.COMMON)"/></ww:if></td></tr>
</ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
