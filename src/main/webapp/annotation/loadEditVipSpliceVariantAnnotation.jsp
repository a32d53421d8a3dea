<%-- view of loadEditVipSpliceVariantAnnotation (EditVipSpliceVariantAnnotationAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load edit vip splice variant annotation</h1>
<table class="properties">
  <tr><th>Appendix display</th><td><ww:property value="appendixDisplay"/></td></tr>
  <tr><th>Def xref display</th><td><ww:property value="defXrefDisplay"/></td></tr>
  <tr><th>Description display</th><td><ww:property value="descriptionDisplay"/></td></tr>
  <tr><th>Key pmids display</th><td><ww:property value="keyPmidsDisplay"/></td></tr>
  <tr><th>Phenotype datasets display</th><td><ww:property value="phenotypeDatasetsDisplay"/></td></tr>
  <tr><th>Splice var name display</th><td><ww:property value="spliceVarNameDisplay"/></td></tr>
  <tr><th>Version</th><td><ww:property value="version"/></td></tr>
  <tr><th>Vip splice var ann id</th><td><ww:property value="vipSpliceVarAnnId"/></td></tr>
</table>
<ww:if test="vipSpliceVarAnn != null"><h3>Vip splice var ann</h3><p><ww:if test="vipSpliceVarAnn instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(vipSpliceVarAnn, null)"/>"><ww:property value="vipSpliceVarAnn.name"/></a> <ww:property value="vipSpliceVarAnn.accessionId"/></ww:if><ww:else><ww:property value="vipSpliceVarAnn"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
