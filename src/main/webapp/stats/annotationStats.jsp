<%-- counts of the annotations (AnnotationStatsAction), duplicate clinical annotations, genes and drugs with variant annotations --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Annotation statistics</h1>
<table class="list" id="statistics">
<ww:iterator value="statistics"><tr><th><ww:property value="key"/></th><td><ww:property value="value"/></td></tr></ww:iterator>
</table>
<p><a href="#" onclick="return moreRsids();">List the RSIDs with variant and no clinical annotations</a></p>
<pre id="moreRsids"></pre>
<script>
function moreRsids() {
  fetch('<%= request.getContextPath() %>/stats/ajaxMoreNonClinRsidsAnnotationStats.action')
    .then(function(r) { return r.text(); })
    .then(function(t) { document.getElementById('moreRsids').textContent = t; });
  return false;
}
</script>
<ww:if test="duplicateClinicalAnnotations.size() > 0">
<h3>Duplicate clinical annotations</h3>
<ul><ww:iterator value="duplicateClinicalAnnotations.keySet()"><li><ww:property/></li></ww:iterator></ul>
</ww:if>
<ww:if test="genePmidMap.size() > 0">
<h3>Genes with variant annotations</h3>
<table class="list"><tr><th>Gene</th><th>Variant annotations</th><th>Papers</th></tr>
<ww:iterator value="genePmidMap.keySet()"><tr><td><ww:property value="objMap[top].name"/> (<ww:property/>)</td><td><ww:property value="geneVarAnnMap.get(top).size()"/></td><td><ww:property value="genePmidMap.get(top).size()"/></td></tr></ww:iterator>
</table>
</ww:if>
<ww:if test="drugPmidMap.size() > 0">
<h3>Drugs with variant annotations</h3>
<table class="list"><tr><th>Drug</th><th>Variant annotations</th><th>Papers</th></tr>
<ww:iterator value="drugPmidMap.keySet()"><tr><td><ww:property value="objMap[top].name"/> (<ww:property/>)</td><td><ww:property value="drugVarAnnMap.get(top).size()"/></td><td><ww:property value="drugPmidMap.get(top).size()"/></td></tr></ww:iterator>
</table>
</ww:if>
<p>Papers: <ww:property value="pmids.size"/></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
