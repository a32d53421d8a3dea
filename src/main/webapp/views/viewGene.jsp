<%-- view of viewGene (ViewGeneAction.execute): the gene's own data and what it is linked to (objectRelated.jspf) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="gene != null">
<h1><ww:property value="gene.symbol" escape="true"/> <small><ww:property value="gene.name" escape="true"/></small></h1>
<table class="properties">
  <tr><th>Accession id</th><td><ww:property value="gene.accessionId"/></td></tr>
  <tr><th>Symbol</th><td><ww:property value="gene.symbol" escape="true"/></td></tr>
  <tr><th>Name</th><td><ww:property value="gene.name" escape="true"/></td></tr>
  <ww:if test="gene.type != null"><tr><th>Type</th><td><ww:property value="gene.type.displayName"/></td></tr></ww:if>
  <ww:if test="gene.chromosome != null"><tr><th>Chromosome</th><td><ww:property value="gene.chromosome.name"/><ww:if test="gene.gpStartPosition > 0">:<ww:property value="gene.gpStartPosition"/>-<ww:property value="gene.gpStopPosition"/> (<ww:property value="#request.pkGenomeBuild"/>)</ww:if></td></tr></ww:if>
  <ww:if test="gene.cytogeneticBand != null"><tr><th>Cytogenetic band</th><td><ww:property value="gene.cytogeneticBand.name"/></td></tr></ww:if>
</table>
<%@ include file="/WEB-INF/jsp/objectData.jspf" %>
<%@ include file="/WEB-INF/jsp/objectRelated.jspf" %>
<ww:if test="#request.hasHaplotypes != null"><p><a href="/viewGeneHaplotypes.action?objId=<ww:property value="gene.accessionId"/>">Haplotype table</a> (<ww:property value="#request.hasHaplotypes"/> haplotypes)</p></ww:if>
<ww:if test="#request.pgxResearchHaps != null && !#request.pgxResearchHaps.isEmpty()">
<h3>Haplotypes</h3>
<ul class="haplotypes"><ww:iterator value="#request.pgxResearchHaps"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul>
</ww:if>
<ww:if test="datasets != null && !datasets.isEmpty()"><h3>Datasets</h3><ul class="datasets"><ww:iterator value="datasets"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
