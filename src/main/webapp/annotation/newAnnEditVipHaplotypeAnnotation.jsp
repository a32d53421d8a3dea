<%-- view of newAnnEditVipHaplotypeAnnotation (EditVipHaplotypeAnnotationAction.newAnn) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>New ann edit vip haplotype annotation</h1>
<table class="properties">
  <tr><th>Appendix display</th><td><ww:property value="appendixDisplay"/></td></tr>
  <tr><th>Def xref display</th><td><ww:property value="defXrefDisplay"/></td></tr>
  <tr><th>Description display</th><td><ww:property value="descriptionDisplay"/></td></tr>
  <tr><th>Diseases</th><td><ww:property value="diseases"/></td></tr>
  <tr><th>Drugs</th><td><ww:property value="drugs"/></td></tr>
  <tr><th>Haplotype display</th><td><ww:property value="haplotypeDisplay"/></td></tr>
  <tr><th>Haplotype id</th><td><ww:property value="haplotypeId"/></td></tr>
  <tr><th>Haplotype id display</th><td><ww:property value="haplotypeIdDisplay"/></td></tr>
  <tr><th>Haplotype name display</th><td><ww:property value="haplotypeNameDisplay"/></td></tr>
  <tr><th>Key pmids display</th><td><ww:property value="keyPmidsDisplay"/></td></tr>
  <tr><th>Phenotype datasets display</th><td><ww:property value="phenotypeDatasetsDisplay"/></td></tr>
  <tr><th>Phenotype info display</th><td><ww:property value="phenotypeInfoDisplay"/></td></tr>
  <tr><th>Phenotypes</th><td><ww:property value="phenotypes"/></td></tr>
  <tr><th>Version</th><td><ww:property value="version"/></td></tr>
</table>
<ww:if test="geneHaplotypes != null && geneHaplotypes.size > 0"><h3>Gene haplotypes</h3><ul class="geneHaplotypes"><ww:iterator value="geneHaplotypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="haplotypes != null && haplotypes.size > 0"><h3>Haplotypes</h3><ul class="haplotypes"><ww:iterator value="haplotypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="linkAnnotations != null && linkAnnotations.size > 0"><h3>Link annotations</h3><ul class="linkAnnotations"><ww:iterator value="linkAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="vipHapAnn != null"><h3>Vip hap ann</h3><p><ww:if test="vipHapAnn instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(vipHapAnn, null)"/>"><ww:property value="vipHapAnn.name"/></a> <ww:property value="vipHapAnn.accessionId"/></ww:if><ww:else><ww:property value="vipHapAnn"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
