<%-- The VIP variant annotation form of EditVipVariantAnnotationAction (load, save): the location is an
     rsID, a reference sequence position or a chromosome position --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<h1>VIP variant annotation <ww:property value="vipVarAnn.id"/></h1>
<p>Gene: <a href="<%= request.getContextPath() %>/annotation/loadEditVipAnnotation.action?geneId=<ww:property value="geneId"/>"><ww:property value="vipVarAnn.gene.symbol"/></a></p>
<ww:if test="fieldErrors != null && fieldErrors.size > 0">
  <ul class="errors"><ww:iterator value="fieldErrors"><li><ww:property value="key"/>: <ww:iterator value="value"><ww:property/> </ww:iterator></li></ww:iterator></ul>
</ww:if>
<form method="post" action="<%= request.getContextPath() %>/annotation/saveEditVipVariantAnnotation.action">
  <input type="hidden" name="geneId" value="<ww:property value="geneId"/>"/>
  <input type="hidden" name="vipVarAnnId" value="<ww:if test="vipVarAnn.version >= 0"><ww:property value="vipVarAnn.id"/></ww:if><ww:else>-1</ww:else>"/>
  <input type="hidden" name="version" value="<ww:if test="vipVarAnn.version >= 0"><ww:property value="vipVarAnn.version"/></ww:if><ww:else>-1</ww:else>"/>
  <table class="form">
    <tr><th>rsID</th><td><input type="text" name="rsId" value="<ww:property value="rsIdDisplay"/>"/></td></tr>
    <tr><th>Reference sequence</th><td><select name="refSeqResource"><option value="">(none)</option>
      <ww:iterator value="refSeqResources"><option value="<ww:property value="shortName"/>" <ww:if test="top == refSeqResourceDisplay">selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator></select>
      ID <input type="text" name="refSeqResourceId" value="<ww:property value="refSeqResourceIdDisplay"/>"/>
      position <input type="text" name="refSeqPosition" value="<ww:property value="refSeqPositionDisplay"/>"/></td></tr>
    <tr><th>Chromosome position</th><td><select name="chromosomeId"><option value="None">(none)</option>
      <ww:iterator value="chromosomesMap"><option value="<ww:property value="value"/>" <ww:if test="value == chromosomeIdDisplay">selected="selected"</ww:if>><ww:property value="key"/></option></ww:iterator></select>
      build <input type="text" name="gpBuild" size="6" value="<ww:property value="gpBuildDisplay"/>"/>
      position <input type="text" name="gpPosition" value="<ww:property value="gpPositionDisplay"/>"/></td></tr>
    <tr><th>Description</th><td><textarea name="description" rows="6" cols="80"><ww:property value="descriptionDisplay"/></textarea></td></tr>
    <tr><th>Phenotype information</th><td><textarea name="phenotypeInfo" rows="4" cols="80"><ww:property value="phenotypeInfoDisplay"/></textarea></td></tr>
    <tr><th>Appendix</th><td><textarea name="appendix" rows="4" cols="80"><ww:property value="appendixDisplay"/></textarea></td></tr>
    <tr><th>Add key PMIDs</th><td><input type="text" name="keyPmids" size="60" value="<ww:property value="keyPmidsDisplay"/>"/></td></tr>
    <tr><th>Add drugs</th><td><input type="text" name="drugs" size="60" value="<ww:property value="drugs"/>"/></td></tr>
    <tr><th>Add diseases</th><td><input type="text" name="diseases" size="60" value="<ww:property value="diseases"/>"/></td></tr>
    <tr><th>Add phenotypes</th><td><input type="text" name="phenotypes" size="60" value="<ww:property value="phenotypes"/>"/></td></tr>
    <tr><th>Add phenotype datasets</th><td><input type="text" name="phenotypeDatasets" size="60" value="<ww:property value="phenotypeDatasetsDisplay"/>"/></td></tr>
  </table>
  <input type="submit" value="Save"/>
  <ww:if test="vipVarAnn.version >= 0"><button type="button" onclick="return confirm('Remove this annotation?') &amp;&amp; curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveEditVipVariantAnnotation.action?vipVarAnnId=<ww:property value="vipVarAnn.id"/>', 'vipResult');">Remove</button></ww:if>
</form>
<div id="vipResult" class="ajaxBox"></div>
<ww:if test="linkAnnotations != null && !linkAnnotations.isEmpty()"><h3>Linked objects</h3>
<ul><ww:iterator value="linkAnnotations.entries()"><li><ww:property value="key.displayName"/>: <ww:property value="value.object2.name"/> (<ww:property value="value.object2.accessionId"/>) <ww:property value="value.text"/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
