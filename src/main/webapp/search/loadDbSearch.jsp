<%-- view of loadDbSearch (DbSearchAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load db search</h1>
<table class="properties">
  <tr><th>Anno filter</th><td><ww:property value="annoFilter"/></td></tr>
  <tr><th>Chunk size</th><td><ww:property value="chunkSize"/></td></tr>
  <tr><th>Exact match</th><td><ww:property value="exactMatch"/></td></tr>
  <tr><th>Html escaped query</th><td><ww:property value="htmlEscapedQuery"/></td></tr>
  <tr><th>Index last updated</th><td><ww:property value="indexLastUpdated"/></td></tr>
  <tr><th>Previous index</th><td><ww:property value="previousIndex"/></td></tr>
  <tr><th>Processed query</th><td><ww:property value="processedQuery"/></td></tr>
  <tr><th>Query</th><td><ww:property value="query"/></td></tr>
  <tr><th>Results per page</th><td><ww:property value="resultsPerPage"/></td></tr>
  <tr><th>Show filter</th><td><ww:property value="showFilter"/></td></tr>
  <tr><th>Show list</th><td><ww:property value="showList"/></td></tr>
  <tr><th>Show score</th><td><ww:property value="showScore"/></td></tr>
  <tr><th>Start index</th><td><ww:property value="startIndex"/></td></tr>
  <tr><th>Stop index</th><td><ww:property value="stopIndex"/></td></tr>
  <tr><th>Total</th><td><ww:property value="total"/></td></tr>
  <tr><th>Type filter</th><td><ww:property value="typeFilter"/></td></tr>
  <tr><th>Type filter display name</th><td><ww:property value="typeFilterDisplayName"/></td></tr>
</table>
<ww:if test="annoTypeFilters != null && annoTypeFilters.size > 0"><h3>Anno type filters</h3><ul class="annoTypeFilters"><ww:iterator value="annoTypeFilters"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="objTypeFilters != null && objTypeFilters.size > 0"><h3>Obj type filters</h3><ul class="objTypeFilters"><ww:iterator value="objTypeFilters"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="results != null && results.size > 0"><h3>Results</h3><ul class="results"><ww:iterator value="results"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
