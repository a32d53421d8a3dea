<%-- view of viewVariantAnnotation (ViewVariantAnnotationAction.execute): the variant annotations of a
     paper (literatureId, pmid), a variant (rsid), a haplotype gene, a clinical annotation, or of a drug,
     gene or haplotype, each with its variant, genes, drugs, phenotypes, sentence and paper --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Variant annotations<ww:if test="rsid != null"> of <a href="/rsid/<ww:property value="rsid"/>"><ww:property value="rsid"/></a></ww:if><ww:if test="haploGeneSymbol != null"> of <ww:property value="haploGeneSymbol" escape="true"/> haplotypes</ww:if><ww:if test="drug != null"> for <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(drug, null)"/>"><ww:property value="drug.name" escape="true"/></a></ww:if><ww:if test="gene != null"> in <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(gene, null)"/>"><ww:property value="gene.symbol" escape="true"/></a></ww:if><ww:if test="haplotype != null"> of <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(haplotype, null)"/>"><ww:property value="haplotype.name" escape="true"/></a></ww:if></h1>
<ww:if test="variantAnnotations.isEmpty()"><p>No variant annotations.</p></ww:if>
<ww:else>
<table class="list">
  <tr><th>Variant</th><th>Genes</th><th>Genotype</th><th>Drugs</th><th>Phenotypes</th><th>Annotation</th><th>Paper</th></tr>
  <ww:iterator value="variantAnnotations"><tr<ww:if test="id == [1].varAnnsHighlightId"> class="highlight"</ww:if>>
    <td><ww:if test="location != null"><ww:push value="location"><%@ include file="/WEB-INF/jsp/variantLink.jspf" %></ww:push></ww:if></td>
    <td><ww:iterator value="location.genes" status="geneStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="symbol" escape="true"/></a><ww:if test="!#geneStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:property value="alleleGenotype" escape="true"/></td>
    <td><ww:iterator value="relatedDrugs" status="drugStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#drugStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:if test="top instanceof org.dramevel.api.RelatedDiseasesAware && !relatedDiseases.isEmpty()"><ww:iterator value="relatedDiseases" status="diseaseStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#diseaseStatus.last">, </ww:if></ww:iterator></ww:if>
      <ww:elseif test="top instanceof org.dramevel.api.annotation.VariantPhenotypeAnnotation"><ww:property value="phenotype1" escape="true"/><ww:if test="populationPhenotype != null"> <ww:property value="populationPhenotype" escape="true"/></ww:if></ww:elseif>
      <ww:elseif test="top instanceof org.dramevel.api.annotation.VariantDrugAnnotation"><ww:property value="populationPhenotype" escape="true"/></ww:elseif></td>
    <td><ww:property value="sentence" escape="true"/><ww:if test="description != null"> <ww:property value="description" escape="true"/></ww:if><ww:if test="[1].needApproveMap[id] == true"> <em>(not yet approved)</em></ww:if></td>
    <td><ww:if test="[1].literatureMap[id] != null"><ww:push value="[1].literatureMap[id]"><%@ include file="/WEB-INF/jsp/citation.jspf" %></ww:push></ww:if><ww:else><a href="/litid/<ww:property value="literatureId"/>">paper <ww:property value="literatureId"/></a></ww:else></td>
  </tr></ww:iterator>
</table>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
