<%-- view of ajaxRemoveEditVipVariantAnnotation (EditVipVariantAnnotationAction.ajaxRemove) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove edit vip variant annotation</h1>
<table class="properties">
  <tr><th>Appendix</th><td><ww:property value="appendix"/></td></tr>
  <tr><th>Appendix display</th><td><ww:property value="appendixDisplay"/></td></tr>
  <tr><th>Chromosome id display</th><td><ww:property value="chromosomeIdDisplay"/></td></tr>
  <tr><th>Description</th><td><ww:property value="description"/></td></tr>
  <tr><th>Description display</th><td><ww:property value="descriptionDisplay"/></td></tr>
  <tr><th>Diseases</th><td><ww:property value="diseases"/></td></tr>
  <tr><th>Drugs</th><td><ww:property value="drugs"/></td></tr>
  <tr><th>Gene id</th><td><ww:property value="geneId"/></td></tr>
  <tr><th>Gp build display</th><td><ww:property value="gpBuildDisplay"/></td></tr>
  <tr><th>Gp position display</th><td><ww:property value="gpPositionDisplay"/></td></tr>
  <tr><th>Key pmids</th><td><ww:property value="keyPmids"/></td></tr>
  <tr><th>Key pmids display</th><td><ww:property value="keyPmidsDisplay"/></td></tr>
  <tr><th>Phenotype datasets display</th><td><ww:property value="phenotypeDatasetsDisplay"/></td></tr>
  <tr><th>Phenotype info display</th><td><ww:property value="phenotypeInfoDisplay"/></td></tr>
  <tr><th>Phenotypes</th><td><ww:property value="phenotypes"/></td></tr>
  <tr><th>Ref seq position display</th><td><ww:property value="refSeqPositionDisplay"/></td></tr>
  <tr><th>Ref seq resource</th><td><ww:property value="refSeqResource"/></td></tr>
  <tr><th>Ref seq resource display</th><td><ww:property value="refSeqResourceDisplay"/></td></tr>
  <tr><th>Ref seq resource id</th><td><ww:property value="refSeqResourceId"/></td></tr>
  <tr><th>Ref seq resource id display</th><td><ww:property value="refSeqResourceIdDisplay"/></td></tr>
  <tr><th>Rs id</th><td><ww:property value="rsId"/></td></tr>
  <tr><th>Rs id display</th><td><ww:property value="rsIdDisplay"/></td></tr>
  <tr><th>Version</th><td><ww:property value="version"/></td></tr>
  <tr><th>Vip var ann id</th><td><ww:property value="vipVarAnnId"/></td></tr>
</table>
<ww:if test="chromosomesMap != null && chromosomesMap.size > 0"><h3>Chromosomes map</h3><ul class="chromosomesMap"><ww:iterator value="chromosomesMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="linkAnnotations != null && linkAnnotations.size > 0"><h3>Link annotations</h3><ul class="linkAnnotations"><ww:iterator value="linkAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="vipVarAnn != null"><h3>Vip var ann</h3><p><ww:if test="vipVarAnn instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(vipVarAnn, null)"/>"><ww:property value="vipVarAnn.name"/></a> <ww:property value="vipVarAnn.accessionId"/></ww:if><ww:else><ww:property value="vipVarAnn"/></ww:else></p></ww:if>
