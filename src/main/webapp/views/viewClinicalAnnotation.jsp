<%-- view of viewClinicalAnnotation (ViewClinicalAnnotationAction.execute): each clinical annotation
     with its genes, drugs, diseases, variant, level of evidence, genotype/phenotype rows and evidence --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Clinical annotations</h1>
<ww:if test="clinicalAnnotations == null || clinicalAnnotations.isEmpty()"><p>No clinical annotations.</p></ww:if>
<ww:iterator value="clinicalAnnotations">
<div class="clinicalAnnotation">
<h2>Clinical annotation <ww:property value="id"/></h2>
<table class="properties">
  <tr><th>Genes</th><td><ww:iterator value="relatedGenes" status="geneStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="symbol" escape="true"/></a><ww:if test="!#geneStatus.last">, </ww:if></ww:iterator></td></tr>
  <tr><th>Drugs</th><td><ww:iterator value="relatedDrugs" status="drugStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#drugStatus.last">, </ww:if></ww:iterator></td></tr>
  <tr><th>Diseases</th><td><ww:iterator value="relatedDiseases" status="diseaseStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#diseaseStatus.last">, </ww:if></ww:iterator></td></tr>
  <tr><th>Variant</th><td><ww:if test="location != null"><ww:push value="location"><%@ include file="/WEB-INF/jsp/variantLink.jspf" %></ww:push></ww:if></td></tr>
  <tr><th>Level of evidence</th><td><ww:property value="levelOfEvidence.term" escape="true"/></td></tr>
  <ww:if test="types != null && !types.isEmpty()"><tr><th>Type</th><td><ww:iterator value="types" status="typeStatus"><ww:property value="displayName"/><ww:if test="!#typeStatus.last">, </ww:if></ww:iterator></td></tr></ww:if>
  <tr><th>Population</th><td><ww:property value="@org.dramevel.webapp.webwork.view.ViewClinicalAnnotationAction@getRace(top)" escape="true"/></td></tr>
  <ww:if test="lastUpdated != null"><tr><th>Updated</th><td><ww:property value="lastUpdated"/></td></tr></ww:if>
</table>
<ww:if test="allelePhenotypes != null && !allelePhenotypes.isEmpty()">
<h3>Genotypes and phenotypes</h3>
<table class="list">
  <tr><th>Genotype</th><th>Phenotype</th></tr>
  <ww:iterator value="allelePhenotypes"><tr><td><ww:property value="allele" escape="true"/></td><td><ww:property value="phenotype" escape="true"/></td></tr></ww:iterator>
</table>
</ww:if>
<ww:if test="variantAnnotations != null && !variantAnnotations.isEmpty()">
<h3>Evidence</h3>
<ul class="evidence">
  <ww:iterator value="variantAnnotations"><li><ww:property value="sentence" escape="true"/>
    <ww:if test="[1].evidence[id] != null">(<a href="/pmid/<ww:property value="[1].evidence[id]"/>">PMID <ww:property value="[1].evidence[id]"/></a>)</ww:if><ww:else>(<a href="/litid/<ww:property value="literatureId"/>">paper <ww:property value="literatureId"/></a>)</ww:else></li></ww:iterator>
</ul>
</ww:if>
</div>
</ww:iterator>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
