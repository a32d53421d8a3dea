<%-- view of pgxNews (PgxNewsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Pgx news</h1>
<table class="properties">
  <tr><th>Max entries</th><td><ww:property value="maxEntries"/></td></tr>
</table>
<ww:if test="entries != null && entries.size > 0"><h3>Entries</h3><ul class="entries"><ww:iterator value="entries"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
