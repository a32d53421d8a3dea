<%-- view of clinPgxSearch (ClinPgxSearchAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Clin pgx search</h1>
<table class="properties">
  <tr><th>Chunk size</th><td><ww:property value="chunkSize"/></td></tr>
  <tr><th>Html escaped query</th><td><ww:property value="htmlEscapedQuery"/></td></tr>
  <tr><th>Previous index</th><td><ww:property value="previousIndex"/></td></tr>
  <tr><th>Processed query</th><td><ww:property value="processedQuery"/></td></tr>
  <tr><th>Query</th><td><ww:property value="query"/></td></tr>
  <tr><th>Results per page</th><td><ww:property value="resultsPerPage"/></td></tr>
  <tr><th>Show list</th><td><ww:property value="showList"/></td></tr>
  <tr><th>Show score</th><td><ww:property value="showScore"/></td></tr>
  <tr><th>Start index</th><td><ww:property value="startIndex"/></td></tr>
  <tr><th>Stop index</th><td><ww:property value="stopIndex"/></td></tr>
  <tr><th>Total</th><td><ww:property value="total"/></td></tr>
</table>
<ww:if test="results != null && results.size > 0"><h3>Results</h3><ul class="results"><ww:iterator value="results"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
