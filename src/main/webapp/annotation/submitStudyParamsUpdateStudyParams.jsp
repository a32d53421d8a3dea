<%-- view of submitStudyParamsUpdateStudyParams (UpdateStudyParamsAction.submitStudyParams) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Submit study params update study params</h1>
<table class="properties">
  <tr><th>Haplo gene symbol</th><td><ww:property value="haploGeneSymbol"/></td></tr>
  <tr><th>Id</th><td><ww:property value="id"/></td></tr>
  <tr><th>Literature id</th><td><ww:property value="literatureId"/></td></tr>
  <tr><th>Minimum edit privilege</th><td><ww:property value="minimumEditPrivilege"/></td></tr>
  <tr><th>Other race desc</th><td><ww:property value="otherRaceDesc"/></td></tr>
  <tr><th>Pmid</th><td><ww:property value="pmid"/></td></tr>
  <tr><th>Race mode</th><td><ww:property value="raceMode"/></td></tr>
  <tr><th>Rsid</th><td><ww:property value="rsid"/></td></tr>
  <tr><th>Show var anns evidence</th><td><ww:property value="showVarAnnsEvidence"/></td></tr>
  <tr><th>Show var anns location</th><td><ww:property value="showVarAnnsLocation"/></td></tr>
  <tr><th>Var anns editable</th><td><ww:property value="varAnnsEditable"/></td></tr>
  <tr><th>Var anns highlight id</th><td><ww:property value="varAnnsHighlightId"/></td></tr>
  <tr><th>Var anns in form</th><td><ww:property value="varAnnsInForm"/></td></tr>
  <tr><th>Var data id</th><td><ww:property value="varDataId"/></td></tr>
  <tr><th>Var data type</th><td><ww:property value="varDataType"/></td></tr>
  <tr><th>Variant annotation id</th><td><ww:property value="variantAnnotationId"/></td></tr>
</table>
<ww:if test="alleles != null && alleles.size > 0"><h3>Alleles</h3><ul class="alleles"><ww:iterator value="alleles"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="drug != null"><h3>Drug</h3><p><ww:if test="drug instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(drug, null)"/>"><ww:property value="drug.name"/></a> <ww:property value="drug.accessionId"/></ww:if><ww:else><ww:property value="drug"/></ww:else></p></ww:if>
<ww:if test="evidence != null && evidence.size > 0"><h3>Evidence</h3><ul class="evidence"><ww:iterator value="evidence"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="gene != null"><h3>Gene</h3><p><ww:if test="gene instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(gene, null)"/>"><ww:property value="gene.name"/></a> <ww:property value="gene.accessionId"/></ww:if><ww:else><ww:property value="gene"/></ww:else></p></ww:if>
<ww:if test="haplotype != null"><h3>Haplotype</h3><p><ww:if test="haplotype instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(haplotype, null)"/>"><ww:property value="haplotype.name"/></a> <ww:property value="haplotype.accessionId"/></ww:if><ww:else><ww:property value="haplotype"/></ww:else></p></ww:if>
<ww:if test="literatureMap != null && literatureMap.size > 0"><h3>Literature map</h3><ul class="literatureMap"><ww:iterator value="literatureMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="model != null"><h3>Model</h3><p><ww:if test="model instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(model, null)"/>"><ww:property value="model.name"/></a> <ww:property value="model.accessionId"/></ww:if><ww:else><ww:property value="model"/></ww:else></p></ww:if>
<ww:if test="needApproveMap != null && needApproveMap.size > 0"><h3>Need approve map</h3><ul class="needApproveMap"><ww:iterator value="needApproveMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="selectedVariantAnnotations != null && selectedVariantAnnotations.size > 0"><h3>Selected variant annotations</h3><ul class="selectedVariantAnnotations"><ww:iterator value="selectedVariantAnnotations"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="variantAnnotations != null && variantAnnotations.size > 0"><h3>Variant annotations</h3><ul class="variantAnnotations"><ww:iterator value="variantAnnotations"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="variantPhenotypes != null && variantPhenotypes.size > 0"><h3>Variant phenotypes</h3><ul class="variantPhenotypes"><ww:iterator value="variantPhenotypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
