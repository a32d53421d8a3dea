<%-- The VIP splice variant annotation form of EditVipSpliceVariantAnnotationAction (load, save) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<h1>VIP splice variant annotation <ww:property value="vipSpliceVarAnn.name"/></h1>
<p>Gene: <a href="<%= request.getContextPath() %>/annotation/loadEditVipAnnotation.action?geneId=<ww:property value="vipSpliceVarAnn.gene.accessionId"/>"><ww:property value="vipSpliceVarAnn.gene.symbol"/></a></p>
<ww:if test="fieldErrors != null && fieldErrors.size > 0">
  <ul class="errors"><ww:iterator value="fieldErrors"><li><ww:property value="key"/>: <ww:iterator value="value"><ww:property/> </ww:iterator></li></ww:iterator></ul>
</ww:if>
<form method="post" action="<%= request.getContextPath() %>/annotation/saveEditVipSpliceVariantAnnotation.action">
  <input type="hidden" name="geneId" value="<ww:property value="vipSpliceVarAnn.gene.accessionId"/>"/>
  <input type="hidden" name="vipSpliceVarAnnId" value="<ww:if test="vipSpliceVarAnn.version >= 0"><ww:property value="vipSpliceVarAnn.id"/></ww:if><ww:else>-1</ww:else>"/>
  <input type="hidden" name="version" value="<ww:if test="vipSpliceVarAnn.version >= 0"><ww:property value="vipSpliceVarAnn.version"/></ww:if><ww:else>-1</ww:else>"/>
  <table class="form">
    <tr><th>Name</th><td><input type="text" name="spliceVarName" value="<ww:property value="spliceVarNameDisplay"/>"/></td></tr>
    <tr><th>Description</th><td><textarea name="description" rows="6" cols="80"><ww:property value="descriptionDisplay"/></textarea></td></tr>
    <tr><th>Appendix</th><td><textarea name="appendix" rows="4" cols="80"><ww:property value="appendixDisplay"/></textarea></td></tr>
    <tr><th>Definitive reference</th><td><input type="text" name="defXref" size="60" value="<ww:property value="defXrefDisplay"/>"/></td></tr>
    <tr><th>Add key PMIDs</th><td><input type="text" name="keyPmids" size="60" value="<ww:property value="keyPmidsDisplay"/>"/></td></tr>
    <tr><th>Add phenotype datasets</th><td><input type="text" name="phenotypeDatasets" size="60" value="<ww:property value="phenotypeDatasetsDisplay"/>"/></td></tr>
  </table>
  <input type="submit" value="Save"/>
  <ww:if test="vipSpliceVarAnn.version >= 0"><button type="button" onclick="return confirm('Remove this annotation?') &amp;&amp; curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveEditVipSpliceVariantAnnotation.action?vipSpliceVarAnnId=<ww:property value="vipSpliceVarAnn.id"/>', 'vipResult');">Remove</button></ww:if>
</form>
<div id="vipResult" class="ajaxBox"></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
