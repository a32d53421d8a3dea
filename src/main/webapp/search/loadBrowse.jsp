<%-- view of loadBrowse (BrowseAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:property value="title"/></h1>
<table class="properties">
  <tr><th>Browse alpha</th><td><ww:property value="browseAlpha"/></td></tr>
  <tr><th>Browse key</th><td><ww:property value="browseKey"/></td></tr>
  <tr><th>Formatted browse total</th><td><ww:property value="formattedBrowseTotal"/></td></tr>
  <tr><th>Formatted total</th><td><ww:property value="formattedTotal"/></td></tr>
  <tr><th>Index last updated</th><td><ww:property value="indexLastUpdated"/></td></tr>
  <tr><th>Initial tab</th><td><ww:property value="initialTab"/></td></tr>
  <tr><th>Item description</th><td><ww:property value="itemDescription"/></td></tr>
  <tr><th>Lexical error</th><td><ww:property value="lexicalError"/></td></tr>
  <tr><th>Opt</th><td><ww:property value="opt"/></td></tr>
  <tr><th>Previous index</th><td><ww:property value="previousIndex"/></td></tr>
  <tr><th>Results per page</th><td><ww:property value="resultsPerPage"/></td></tr>
  <tr><th>Show list</th><td><ww:property value="showList"/></td></tr>
  <tr><th>Show score</th><td><ww:property value="showScore"/></td></tr>
  <tr><th>Start index</th><td><ww:property value="startIndex"/></td></tr>
  <tr><th>Stop index</th><td><ww:property value="stopIndex"/></td></tr>
  <tr><th>Total</th><td><ww:property value="total"/></td></tr>
</table>
<ww:if test="results != null && results.size > 0"><h3>Results</h3><ul class="results"><ww:iterator value="results"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="selectedDisplayResults != null && selectedDisplayResults.size > 0"><h3>Selected display results</h3><ul class="selectedDisplayResults"><ww:iterator value="selectedDisplayResults"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="selectedResults != null && selectedResults.size > 0"><h3>Selected results</h3><ul class="selectedResults"><ww:iterator value="selectedResults"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
