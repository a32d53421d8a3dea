<%-- view of listForAccObjViewVariantAnnotation (ViewVariantAnnotationAction.listForAccObj) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>List for acc obj view variant annotation</h1>
<table class="properties">
  <tr><th>Haplo gene symbol</th><td><ww:property value="haploGeneSymbol"/></td></tr>
  <tr><th>Literature id</th><td><ww:property value="literatureId"/></td></tr>
  <tr><th>Pmid</th><td><ww:property value="pmid"/></td></tr>
  <tr><th>Rsid</th><td><ww:property value="rsid"/></td></tr>
  <tr><th>Show var anns evidence</th><td><ww:property value="showVarAnnsEvidence"/></td></tr>
  <tr><th>Show var anns location</th><td><ww:property value="showVarAnnsLocation"/></td></tr>
  <tr><th>Var anns editable</th><td><ww:property value="varAnnsEditable"/></td></tr>
  <tr><th>Var anns highlight id</th><td><ww:property value="varAnnsHighlightId"/></td></tr>
  <tr><th>Var anns in form</th><td><ww:property value="varAnnsInForm"/></td></tr>
  <tr><th>Variant annotation id</th><td><ww:property value="variantAnnotationId"/></td></tr>
</table>
<ww:if test="drug != null"><h3>Drug</h3><p><ww:if test="drug instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(drug, null)"/>"><ww:property value="drug.name"/></a> <ww:property value="drug.accessionId"/></ww:if><ww:else><ww:property value="drug"/></ww:else></p></ww:if>
<ww:if test="evidence != null && evidence.size > 0"><h3>Evidence</h3><ul class="evidence"><ww:iterator value="evidence"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="gene != null"><h3>Gene</h3><p><ww:if test="gene instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(gene, null)"/>"><ww:property value="gene.name"/></a> <ww:property value="gene.accessionId"/></ww:if><ww:else><ww:property value="gene"/></ww:else></p></ww:if>
<ww:if test="haplotype != null"><h3>Haplotype</h3><p><ww:if test="haplotype instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(haplotype, null)"/>"><ww:property value="haplotype.name"/></a> <ww:property value="haplotype.accessionId"/></ww:if><ww:else><ww:property value="haplotype"/></ww:else></p></ww:if>
<ww:if test="literatureMap != null && literatureMap.size > 0"><h3>Literature map</h3><ul class="literatureMap"><ww:iterator value="literatureMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="needApproveMap != null && needApproveMap.size > 0"><h3>Need approve map</h3><ul class="needApproveMap"><ww:iterator value="needApproveMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="selectedVariantAnnotations != null && selectedVariantAnnotations.size > 0"><h3>Selected variant annotations</h3><ul class="selectedVariantAnnotations"><ww:iterator value="selectedVariantAnnotations"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="variantAnnotations != null && variantAnnotations.size > 0"><h3>Variant annotations</h3><ul class="variantAnnotations"><ww:iterator value="variantAnnotations"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="variantPhenotypes != null && variantPhenotypes.size > 0"><h3>Variant phenotypes</h3><ul class="variantPhenotypes"><ww:iterator value="variantPhenotypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
