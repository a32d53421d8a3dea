<%-- view of loadEditVipAnnotation (EditVipAnnotationAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load edit vip annotation</h1>
<table class="properties">
  <tr><th>Appendix</th><td><ww:property value="appendix"/></td></tr>
  <tr><th>Appendix display</th><td><ww:property value="appendixDisplay"/></td></tr>
  <tr><th>Description</th><td><ww:property value="description"/></td></tr>
  <tr><th>Description display</th><td><ww:property value="descriptionDisplay"/></td></tr>
  <tr><th>Diseases</th><td><ww:property value="diseases"/></td></tr>
  <tr><th>Drugs</th><td><ww:property value="drugs"/></td></tr>
  <tr><th>Gene id</th><td><ww:property value="geneId"/></td></tr>
  <tr><th>Is reviewed</th><td><ww:property value="isReviewed"/></td></tr>
  <tr><th>Key pmids display</th><td><ww:property value="keyPmidsDisplay"/></td></tr>
  <tr><th>Pathways</th><td><ww:property value="pathways"/></td></tr>
  <tr><th>Pgg pmid</th><td><ww:property value="pggPmid"/></td></tr>
  <tr><th>Pgg pmid display</th><td><ww:property value="pggPmidDisplay"/></td></tr>
  <tr><th>Phenotype datasets display</th><td><ww:property value="phenotypeDatasetsDisplay"/></td></tr>
  <tr><th>Phenotypes</th><td><ww:property value="phenotypes"/></td></tr>
  <tr><th>Reviewed by</th><td><ww:property value="reviewedBy"/></td></tr>
  <tr><th>Reviewed by display</th><td><ww:property value="reviewedByDisplay"/></td></tr>
  <tr><th>Structural info</th><td><ww:property value="structuralInfo"/></td></tr>
  <tr><th>Structural info display</th><td><ww:property value="structuralInfoDisplay"/></td></tr>
  <tr><th>Submitted by</th><td><ww:property value="submittedBy"/></td></tr>
  <tr><th>Submitted by display</th><td><ww:property value="submittedByDisplay"/></td></tr>
  <tr><th>Updated by</th><td><ww:property value="updatedBy"/></td></tr>
  <tr><th>Updated by display</th><td><ww:property value="updatedByDisplay"/></td></tr>
  <tr><th>Vip ann id</th><td><ww:property value="vipAnnId"/></td></tr>
</table>
<ww:if test="linkAnnotations != null && linkAnnotations.size > 0"><h3>Link annotations</h3><ul class="linkAnnotations"><ww:iterator value="linkAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="vipAnnotation != null"><h3>Vip annotation</h3><p><ww:if test="vipAnnotation instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(vipAnnotation, null)"/>"><ww:property value="vipAnnotation.name"/></a> <ww:property value="vipAnnotation.accessionId"/></ww:if><ww:else><ww:property value="vipAnnotation"/></ww:else></p></ww:if>
<ww:if test="vipHapAnns != null && vipHapAnns.size > 0"><h3>Vip hap anns</h3><ul class="vipHapAnns"><ww:iterator value="vipHapAnns"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="vipSpliceVarAnns != null && vipSpliceVarAnns.size > 0"><h3>Vip splice var anns</h3><ul class="vipSpliceVarAnns"><ww:iterator value="vipSpliceVarAnns"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="vipVariants != null && vipVariants.size > 0"><h3>Vip variants</h3><ul class="vipVariants"><ww:iterator value="vipVariants"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
