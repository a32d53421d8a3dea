<%-- view of ajaxGetGenesEditClinicalAnnotation (EditClinicalAnnotationAction.ajaxGetGenes) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax get genes edit clinical annotation</h1>
<table class="properties">
  <tr><th>Allele1</th><td><ww:property value="allele1"/></td></tr>
  <tr><th>Allele1 b</th><td><ww:property value="allele1B"/></td></tr>
  <tr><th>Allele2</th><td><ww:property value="allele2"/></td></tr>
  <tr><th>Allele2 b</th><td><ww:property value="allele2B"/></td></tr>
  <tr><th>Allele3</th><td><ww:property value="allele3"/></td></tr>
  <tr><th>Allele3 b</th><td><ww:property value="allele3B"/></td></tr>
  <tr><th>Clinical annotation id</th><td><ww:property value="clinicalAnnotationId"/></td></tr>
  <tr><th>Haplo gene symbol</th><td><ww:property value="haploGeneSymbol"/></td></tr>
  <tr><th>Has genes</th><td><ww:property value="hasGenes"/></td></tr>
  <tr><th>Internal notes</th><td><ww:property value="internalNotes"/></td></tr>
  <tr><th>Level of evidence id</th><td><ww:property value="levelOfEvidenceId"/></td></tr>
  <tr><th>Other race desc</th><td><ww:property value="otherRaceDesc"/></td></tr>
  <tr><th>Pheno1</th><td><ww:property value="pheno1"/></td></tr>
  <tr><th>Pheno2</th><td><ww:property value="pheno2"/></td></tr>
  <tr><th>Pheno3</th><td><ww:property value="pheno3"/></td></tr>
  <tr><th>Race mode</th><td><ww:property value="raceMode"/></td></tr>
  <tr><th>Race notes</th><td><ww:property value="raceNotes"/></td></tr>
  <tr><th>Var loc</th><td><ww:property value="varLoc"/></td></tr>
</table>
<ww:if test="clinicalAnnotation != null"><h3>Clinical annotation</h3><p><ww:if test="clinicalAnnotation instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(clinicalAnnotation, null)"/>"><ww:property value="clinicalAnnotation.name"/></a> <ww:property value="clinicalAnnotation.accessionId"/></ww:if><ww:else><ww:property value="clinicalAnnotation"/></ww:else></p></ww:if>
<ww:if test="levelOfEvidenceList != null && levelOfEvidenceList.size > 0"><h3>Level of evidence list</h3><ul class="levelOfEvidenceList"><ww:iterator value="levelOfEvidenceList"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
