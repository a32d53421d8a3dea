<%-- The VIP annotation form of EditVipAnnotationAction (load and save, by geneId); its variant,
     haplotype and splice variant annotations link to their own forms --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<h1>VIP annotation of <ww:property value="vipAnnotation.gene.symbol"/> <ww:property value="geneId"/></h1>
<ww:if test="fieldErrors != null && fieldErrors.size > 0">
  <ul class="errors"><ww:iterator value="fieldErrors"><li><ww:property value="key"/>: <ww:iterator value="value"><ww:property/> </ww:iterator></li></ww:iterator></ul>
</ww:if>
<ww:if test="vipAnnotation.descriptionHtml != null"><div class="vipDescription"><ww:property value="vipAnnotation.descriptionHtml" escape="false"/></div></ww:if>
<form method="post" action="<%= request.getContextPath() %>/annotation/saveEditVipAnnotation.action">
  <input type="hidden" name="geneId" value="<ww:property value="geneId"/>"/>
  <input type="hidden" name="version" value="<ww:property value="vipAnnotation.version"/>"/>
  <table class="form">
    <tr><th>Description</th><td><textarea name="description" rows="8" cols="80"><ww:property value="descriptionDisplay"/></textarea></td></tr>
    <tr><th>Structural information</th><td><textarea name="structuralInfo" rows="4" cols="80"><ww:property value="structuralInfoDisplay"/></textarea></td></tr>
    <tr><th>Appendix</th><td><textarea name="appendix" rows="4" cols="80"><ww:property value="appendixDisplay"/></textarea></td></tr>
    <tr><th>Citation PMID</th><td><input type="text" name="pggPmid" value="<ww:property value="pggPmidDisplay"/>"/></td></tr>
    <tr><th>Submitted by (names separated by ;)</th><td><input type="text" name="submittedBy" size="60" value="<ww:property value="submittedByDisplay"/>"/></td></tr>
    <tr><th>Updated by</th><td><input type="text" name="updatedBy" size="60" value="<ww:property value="updatedByDisplay"/>"/></td></tr>
    <tr><th>Reviewed by</th><td><input type="text" name="reviewedBy" size="60" value="<ww:property value="reviewedByDisplay"/>"/></td></tr>
    <tr><th>Last reviewed (MM/dd/yyyy)</th><td><input type="text" name="lastReviewedDate" value="<ww:property value="#request.dateReviewed"/>"/>
      <label><input type="checkbox" name="isReviewed" value="true" <ww:if test="isReviewed == 'true'">checked="checked"</ww:if>/> reviewed</label></td></tr>
    <tr><th>Add key PMIDs</th><td><input type="text" name="keyPmids" size="60" value="<ww:property value="keyPmidsDisplay"/>"/>
      <ww:iterator value="vipAnnotation.keyPmids"><br/><ww:property value="resource"/> <ww:property value="resourceId"/>
        <a href="#" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveKeyPmidEditBasicVipAnnotation.action?objCls=VIP&amp;objId=<ww:property value="vipAnnotation.id"/>&amp;xrefId=<ww:property value="id"/>', 'vipResult');">remove</a></ww:iterator></td></tr>
    <tr><th>Add drugs (name or PA, ;role)</th><td><input type="text" name="drugs" size="60" value="<ww:property value="drugs"/>"/></td></tr>
    <tr><th>Add diseases</th><td><input type="text" name="diseases" size="60" value="<ww:property value="diseases"/>"/></td></tr>
    <tr><th>Add phenotypes</th><td><input type="text" name="phenotypes" size="60" value="<ww:property value="phenotypes"/>"/></td></tr>
    <tr><th>Add pathways</th><td><input type="text" name="pathways" size="60" value="<ww:property value="pathways"/>"/></td></tr>
    <tr><th>Add phenotype datasets (PA)</th><td><input type="text" name="phenotypeDatasets" size="60" value="<ww:property value="phenotypeDatasetsDisplay"/>"/>
      <ww:iterator value="vipAnnotation.phenotypeDatasets"><br/><ww:property value="accessionId"/> <ww:property value="name"/>
        <a href="#" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxRemovePhenotypeDatasetEditBasicVipAnnotation.action?objCls=VIP&amp;objId=<ww:property value="vipAnnotation.id"/>&amp;phenoDsId=<ww:property value="accessionId"/>', 'vipResult');">remove</a></ww:iterator></td></tr>
  </table>
  <input type="submit" value="Save"/>
</form>
<div id="vipResult" class="ajaxBox"></div>
<ww:if test="linkAnnotations != null && !linkAnnotations.isEmpty()">
<h3>Linked objects</h3>
<ul class="linkAnnotations"><ww:iterator value="linkAnnotations.entries()"><li><ww:property value="key.displayName"/>:
  <ww:property value="value.object2.name"/> (<ww:property value="value.object2.accessionId"/>) <ww:property value="value.text"/></li></ww:iterator></ul>
</ww:if>
<h3>Variant annotations</h3>
<ul><ww:iterator value="vipVariants"><li><a href="<%= request.getContextPath() %>/annotation/loadEditVipVariantAnnotation.action?geneId=<ww:property value="geneId"/>&amp;vipVarAnnId=<ww:property value="id"/>"><ww:property value="id"/> <ww:property value="rsId"/></a></li></ww:iterator>
  <li><a href="<%= request.getContextPath() %>/annotation/loadEditVipVariantAnnotation.action?geneId=<ww:property value="geneId"/>">new variant annotation</a></li></ul>
<h3>Haplotype annotations</h3>
<ul><ww:iterator value="vipHapAnns"><li><a href="<%= request.getContextPath() %>/annotation/loadEditVipHaplotypeAnnotation.action?geneId=<ww:property value="geneId"/>&amp;vipHapAnnId=<ww:property value="id"/>"><ww:property value="id"/> <ww:property value="name"/></a></li></ww:iterator>
  <li><a href="<%= request.getContextPath() %>/annotation/newAnnEditVipHaplotypeAnnotation.action?geneId=<ww:property value="geneId"/>">new haplotype annotation</a></li></ul>
<h3>Splice variant annotations</h3>
<ul><ww:iterator value="vipSpliceVarAnns"><li><a href="<%= request.getContextPath() %>/annotation/loadEditVipSpliceVariantAnnotation.action?geneId=<ww:property value="geneId"/>&amp;vipSpliceVarAnnId=<ww:property value="id"/>"><ww:property value="id"/> <ww:property value="name"/></a></li></ww:iterator>
  <li><a href="<%= request.getContextPath() %>/annotation/loadEditVipSpliceVariantAnnotation.action?geneId=<ww:property value="geneId"/>">new splice variant annotation</a></li></ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
