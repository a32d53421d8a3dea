<%-- view of viewHaplotype (ViewHaplotypeAction.execute): the haplotype's own data, its VIP annotation's links (request data pkVipDrugs,
     pkVipChems, pkVipLinks), other haplotypes (pkVipHaps) and key papers (pkVipKeyPmids) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="haplotype != null">
<h1><ww:property value="haplotype.name" escape="true"/></h1>
<table class="properties">
  <tr><th>Accession id</th><td><ww:property value="haplotype.accessionId"/></td></tr>
  <tr><th>Name</th><td><ww:property value="haplotype.name" escape="true"/></td></tr>
  <ww:if test="haplotype.gene != null"><tr><th>Gene</th><td><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(haplotype.gene, null)"/>"><ww:property value="haplotype.gene.symbol" escape="true"/></a> <ww:property value="haplotype.gene.name" escape="true"/></td></tr></ww:if>
  <ww:if test="haplotype.status != null"><tr><th>Status</th><td><ww:property value="haplotype.status.displayName"/></td></tr></ww:if>
  <tr><th>Gene deletion</th><td><ww:if test="haplotype.geneDeletion">yes</ww:if><ww:else>no</ww:else></td></tr>
</table>
<ww:if test="haplotype.alleles != null && !haplotype.alleles.isEmpty()">
<h3>Alleles</h3>
<table class="list">
  <tr><th>Variant</th><th>Allele</th></tr>
  <ww:iterator value="haplotype.alleles"><tr><td><ww:push value="location"><%@ include file="/WEB-INF/jsp/variantLink.jspf" %></ww:push></td><td><ww:property value="allele" escape="true"/></td></tr></ww:iterator>
</table>
</ww:if>
<%@ include file="/WEB-INF/jsp/objectData.jspf" %>
<ww:if test="haplotype.vipHaplotypeAnnotation != null">
<h3>Very important pharmacogene summary</h3>
<p><ww:property value="haplotype.vipHaplotypeAnnotation.phenotypeInfoHtml"/></p>
<ww:if test="haplotype.vipHaplotypeAnnotation.gene != null"><p><a href="/vip/<ww:property value="haplotype.vipHaplotypeAnnotation.gene.accessionId"/>">VIP summary of <ww:property value="haplotype.vipHaplotypeAnnotation.gene.symbol" escape="true"/></a></p></ww:if>
<ww:iterator value="{'pkVipDrugs', 'pkVipChems', 'pkVipLinks'}" status="vipLinkStatus"><ww:set name="vipLinkMap" value="#request[top]"/>
<ww:iterator value="#vipLinkMap.asMap().entrySet()"><ww:if test="#vipLinkStatus.index < 2 || !(#request.pkVipDrugs.containsKey(key) || #request.pkVipChems.containsKey(key))">
<h4><ww:property value="key.displayName"/></h4>
<ul class="linkAnnotations"><ww:iterator value="value"><li><%@ include file="/WEB-INF/jsp/linkAnnotation.jspf" %></li></ww:iterator></ul>
</ww:if></ww:iterator>
</ww:iterator>
<ww:if test="#request.pkVipHaps != null && !#request.pkVipHaps.isEmpty()"><h4>Other haplotypes of this annotation</h4><ul class="haplotypes"><ww:iterator value="#request.pkVipHaps"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="#request.pkVipKeyPmids != null && !#request.pkVipKeyPmids.isEmpty()"><h4>Key papers</h4><ul class="publications"><ww:iterator value="#request.pkVipKeyPmids"><li><a href="/pmid/<ww:property value="resourceId"/>">PMID <ww:property value="resourceId" escape="true"/></a></li></ww:iterator></ul></ww:if>
</ww:if>
<ww:if test="variantAnnotations != null && !variantAnnotations.isEmpty()">
<h3>Variant annotations</h3>
<table class="list">
  <tr><th>Genotype</th><th>Annotation</th><th>Paper</th></tr>
  <ww:iterator value="variantAnnotations"><tr><td><ww:property value="alleleGenotype" escape="true"/></td><td><ww:property value="sentence" escape="true"/><ww:if test="description != null"> <ww:property value="description" escape="true"/></ww:if></td><td><a href="/litid/<ww:property value="literatureId"/>"><ww:property value="[1].evidenceMap[id]"/><ww:if test="[1].evidenceMap[id] == null"><ww:property value="literatureId"/></ww:if></a></td></tr></ww:iterator>
</table>
</ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
