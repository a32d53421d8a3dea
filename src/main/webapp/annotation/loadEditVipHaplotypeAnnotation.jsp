<%-- The VIP haplotype annotation form of EditVipHaplotypeAnnotationAction (newAnn, load, save) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<h1>VIP haplotype annotation <ww:property value="vipHapAnn.name"/></h1>
<p>Gene: <a href="<%= request.getContextPath() %>/annotation/loadEditVipAnnotation.action?geneId=<ww:property value="vipHapAnn.gene.accessionId"/>"><ww:property value="vipHapAnn.gene.symbol"/></a></p>
<ww:if test="fieldErrors != null && fieldErrors.size > 0">
  <ul class="errors"><ww:iterator value="fieldErrors"><li><ww:property value="key"/>: <ww:iterator value="value"><ww:property/> </ww:iterator></li></ww:iterator></ul>
</ww:if>
<form method="post" action="<%= request.getContextPath() %>/annotation/saveEditVipHaplotypeAnnotation.action">
  <input type="hidden" name="geneId" value="<ww:property value="vipHapAnn.gene.accessionId"/>"/>
  <input type="hidden" name="vipHapAnnId" value="<ww:if test="vipHapAnn.version >= 0"><ww:property value="vipHapAnn.id"/></ww:if><ww:else>-1</ww:else>"/>
  <input type="hidden" name="version" value="<ww:property value="vipHapAnn.version"/>"/>
  <table class="form">
    <tr><th>Name</th><td><input type="text" name="haplotypeName" value="<ww:property value="haplotypeNameDisplay"/>"/></td></tr>
    <tr><th>Haplotype</th><td><select name="haplotypeId"><option value="">(none)</option>
      <ww:iterator value="geneHaplotypes"><option value="<ww:property value="accessionId"/>" <ww:if test="accessionId == haplotypeIdDisplay">selected="selected"</ww:if>><ww:property value="name"/></option></ww:iterator></select>
      <ww:iterator value="haplotypes"><br/><ww:property value="name"/>
        <a href="#" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveHaplotypeEditVipHaplotypeAnnotation.action?vipHapAnnId=<ww:property value="vipHapAnn.id"/>&amp;haplotypeId=<ww:property value="accessionId"/>', 'vipResult');">remove</a></ww:iterator></td></tr>
    <tr><th>Description</th><td><textarea name="description" rows="6" cols="80"><ww:property value="descriptionDisplay"/></textarea></td></tr>
    <tr><th>Phenotype information</th><td><textarea name="phenotypeInfo" rows="4" cols="80"><ww:property value="phenotypeInfoDisplay"/></textarea></td></tr>
    <tr><th>Appendix</th><td><textarea name="appendix" rows="4" cols="80"><ww:property value="appendixDisplay"/></textarea></td></tr>
    <tr><th>Definitive reference</th><td><input type="text" name="defXref" size="60" value="<ww:property value="defXrefDisplay"/>"/></td></tr>
    <tr><th>Add key PMIDs</th><td><input type="text" name="keyPmids" size="60" value="<ww:property value="keyPmidsDisplay"/>"/></td></tr>
    <tr><th>Add drugs</th><td><input type="text" name="drugs" size="60" value="<ww:property value="drugs"/>"/></td></tr>
    <tr><th>Add diseases</th><td><input type="text" name="diseases" size="60" value="<ww:property value="diseases"/>"/></td></tr>
    <tr><th>Add phenotypes</th><td><input type="text" name="phenotypes" size="60" value="<ww:property value="phenotypes"/>"/></td></tr>
    <tr><th>Add phenotype datasets</th><td><input type="text" name="phenotypeDatasets" size="60" value="<ww:property value="phenotypeDatasetsDisplay"/>"/></td></tr>
  </table>
  <input type="submit" value="Save"/>
  <ww:if test="vipHapAnn.version >= 0"><button type="button" onclick="return confirm('Remove this annotation?') &amp;&amp; curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveEditVipHaplotypeAnnotation.action?vipHapAnnId=<ww:property value="vipHapAnn.id"/>', 'vipResult');">Remove</button></ww:if>
</form>
<div id="vipResult" class="ajaxBox"></div>
<ww:if test="linkAnnotations != null && !linkAnnotations.isEmpty()"><h3>Linked objects</h3>
<ul><ww:iterator value="linkAnnotations.entries()"><li><ww:property value="key.displayName"/>: <ww:property value="value.object2.name"/> (<ww:property value="value.object2.accessionId"/>) <ww:property value="value.text"/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
