<%-- view of loadVariant (LoadVariantAction.execute), /rsid/rs.. and /variant/<chr>:<pos>: the variant's
     resource links or location, its genes and names, clinical, variant and VIP annotations with links,
     phenotypes, haplotypes and the drugs, diseases and papers connected to it --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:property value="title"/></h1>
<ww:if test="variantResourceLinks != null"><ww:push value="variantResourceLinks">
<table class="properties">
  <tr><th>dbSNP id</th><td><ww:property value="dbSnpId"/></td></tr>
  <tr><th>Position</th><td><ww:property value="chromosomeName"/>:<ww:property value="gpPosition"/><ww:if test="buildVersion != null"> (build <ww:property value="buildVersion" escape="true"/>)</ww:if></td></tr>
  <ww:if test="strand != null"><tr><th>Strand</th><td><ww:property value="strand.displayName"/></td></tr></ww:if>
  <ww:if test="refAllele != null"><tr><th>Reference allele</th><td><ww:property value="refAllele" escape="true"/></td></tr></ww:if>
  <ww:if test="varAlleles != null"><tr><th>Variant alleles</th><td><ww:property value="varAllelesDisplay" escape="true"/></td></tr></ww:if>
  <ww:if test="variantType != null"><tr><th>Variant type</th><td><ww:property value="variantType.displayName"/></td></tr></ww:if>
  <ww:if test="refAminoAcid != null"><tr><th>Amino acid change</th><td><ww:property value="refAminoAcid" escape="true"/><ww:property value="aminoAcidPosition"/><ww:property value="varAminoAcids" escape="true"/><ww:if test="aminoAcidChange != null"> (<ww:property value="aminoAcidChange" escape="true"/>)</ww:if></td></tr></ww:if>
  <ww:if test="proteinAccId != null"><tr><th>Protein</th><td><ww:property value="proteinAccId" escape="true"/></td></tr></ww:if>
  <ww:if test="clinical != null"><tr><th>Clinical</th><td><ww:property value="clinical" escape="true"/></td></tr></ww:if>
  <ww:if test="alfredId != null"><tr><th>ALFRED id</th><td><ww:property value="alfredId" escape="true"/></td></tr></ww:if>
  <ww:if test="jsnpId != null"><tr><th>JSNP id</th><td><ww:property value="jsnpId" escape="true"/></td></tr></ww:if>
  <ww:if test="seattleSnpId != null"><tr><th>SeattleSNP id</th><td><ww:property value="seattleSnpId" escape="true"/></td></tr></ww:if>
  <ww:if test="hapmapSnp || affymetrixSnp || illuminaSnp || lsSnp"><tr><th>Genotyped on</th><td><ww:if test="hapmapSnp">HapMap </ww:if><ww:if test="affymetrixSnp">Affymetrix </ww:if><ww:if test="illuminaSnp">Illumina </ww:if><ww:if test="lsSnp">LS-SNP</ww:if></td></tr></ww:if>
  <ww:if test="fivePrimeFlank != null || threePrimeFlank != null"><tr><th>Sequence</th><td><code><ww:property value="fivePrimeFlank" escape="true"/> [<ww:property value="refAllele" escape="true"/>/<ww:property value="varAlleles" escape="true"/>] <ww:property value="threePrimeFlank" escape="true"/></code></td></tr></ww:if>
</table>
</ww:push></ww:if>
<ww:elseif test="variantLocation != null"><ww:push value="variantLocation">
<table class="properties">
  <tr><th>Position</th><td><ww:property value="chromosomeName"/>:<ww:property value="gpPosition"/><ww:if test="buildVersion != null"> (build <ww:property value="buildVersion" escape="true"/>)</ww:if></td></tr>
</table>
</ww:push></ww:elseif>
<ww:if test="!genes.isEmpty()"><h3>Genes</h3><ul class="genes"><ww:iterator value="genes"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="symbol" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="!alleles.isEmpty() || !residues.isEmpty()"><table class="properties">
  <ww:if test="!alleles.isEmpty()"><tr><th>Alleles</th><td><ww:iterator value="alleles" status="alleleStatus"><ww:property escape="true"/><ww:if test="!#alleleStatus.last">, </ww:if></ww:iterator></td></tr></ww:if>
  <ww:if test="!residues.isEmpty()"><tr><th>Amino acids</th><td><ww:iterator value="residues" status="residueStatus"><ww:property escape="true"/><ww:if test="!#residueStatus.last">, </ww:if></ww:iterator></td></tr></ww:if>
</table></ww:if>
<ww:if test="!names.isEmpty()"><h3>Names</h3><ul class="names"><ww:iterator value="names"><li><ww:property value="name" escape="true"/><ww:if test="source != null"> (<ww:property value="source.displayName"/><ww:if test="ncbiAccession != null"> <ww:property value="ncbiAccession" escape="true"/></ww:if>)</ww:if></li></ww:iterator></ul></ww:if>
<ww:if test="!clinicalAnnotations.isEmpty()">
<h3>Clinical annotations</h3>
<table class="list">
  <tr><th>Annotation</th><th>Level of evidence</th><th>Genes</th><th>Drugs</th><th>Diseases</th><th>Genotypes and phenotypes</th></tr>
  <ww:iterator value="clinicalAnnotations"><tr>
    <td><a href="/views/viewClinicalAnnotation.action?clinicalAnnotationId=<ww:property value="id"/>">Clinical annotation <ww:property value="id"/></a></td>
    <td><ww:property value="levelOfEvidence.term" escape="true"/></td>
    <td><ww:iterator value="relatedGenes" status="geneStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="symbol" escape="true"/></a><ww:if test="!#geneStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:iterator value="relatedDrugs" status="drugStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#drugStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:iterator value="relatedDiseases" status="diseaseStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#diseaseStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:iterator value="allelePhenotypes"><div><ww:property value="allele" escape="true"/>: <ww:property value="phenotype" escape="true"/></div></ww:iterator></td>
  </tr></ww:iterator>
</table>
</ww:if>
<ww:if test="!variantAnnotations.isEmpty()">
<h3>Variant annotations</h3>
<table class="list">
  <tr><th>Genotype</th><th>Annotation</th><th>Drugs</th><th>Paper</th></tr>
  <ww:iterator value="variantAnnotations"><tr><td><ww:property value="alleleGenotype" escape="true"/></td><td><ww:property value="sentence" escape="true"/><ww:if test="description != null"> <ww:property value="description" escape="true"/></ww:if></td>
    <td><ww:iterator value="relatedDrugs" status="vaDrugStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#vaDrugStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:if test="[1].evidenceMap[id] != null"><a href="/pmid/<ww:property value="[1].evidenceMap[id]"/>">PMID <ww:property value="[1].evidenceMap[id]"/></a></ww:if><ww:else><a href="/litid/<ww:property value="literatureId"/>">paper <ww:property value="literatureId"/></a></ww:else></td></tr></ww:iterator>
</table>
</ww:if>
<ww:if test="!variantPhenotypes.isEmpty()"><h3>Variant phenotypes</h3><ul class="variantPhenotypes"><ww:iterator value="variantPhenotypes"><li><ww:property value="name" escape="true"/><ww:if test="phenotype != null">: <ww:property value="phenotype" escape="true"/></ww:if><ww:iterator value="relatedDiseases"> <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></ww:iterator></li></ww:iterator></ul></ww:if>
<ww:if test="!haplotypes.isEmpty()"><h3>Haplotypes tagged by this variant</h3><ul class="haplotypes"><ww:iterator value="haplotypes"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="#request.haplotypePartSet != null && !#request.haplotypePartSet.isEmpty()"><h3>Haplotypes with this variant</h3><ul class="haplotypes"><ww:iterator value="#request.haplotypePartSet"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="vipAnnotation != null">
<h3>Very important pharmacogene variant</h3>
<table class="properties">
  <tr><th>VIP summary</th><td><a href="/vip/<ww:property value="vipGene.accessionId"/>">VIP summary of <ww:property value="vipGene.symbol" escape="true"/></a></td></tr>
  <ww:if test="#request.vipPhenotype != null"><tr><th>Phenotype</th><td><ww:property value="#request.vipPhenotype"/></td></tr></ww:if>
  <ww:if test="vipAnnotation.descriptionHtml != null && vipAnnotation.descriptionHtml != ''"><tr><th>Description</th><td><ww:property value="vipAnnotation.descriptionHtml"/></td></tr></ww:if>
  <ww:if test="#request.dateUpdated != null"><tr><th>Updated</th><td><ww:property value="#request.dateUpdated"/></td></tr></ww:if>
</table>
<ww:if test="vipAnnLinks != null && !vipAnnLinks.isEmpty()"><ww:iterator value="vipAnnLinks.asMap().entrySet()">
<h3><ww:property value="key.displayName"/></h3>
<ul class="linkAnnotations"><ww:iterator value="value"><li><%@ include file="/WEB-INF/jsp/linkAnnotation.jspf" %></li></ww:iterator></ul>
</ww:iterator></ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/connections.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
