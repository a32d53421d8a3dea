<%-- The variant annotation page of EditVariantAnnotationAction (a paper by literatureId, or an annotation by
     variantAnnotationId): starts the form with ajaxStartAnnotateVariant, which submitAnnotateVariant saves --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<h1>Variant annotation<ww:if test="variantAnnotationId != -1"> <ww:property value="variantAnnotationId"/></ww:if></h1>
<ww:if test="pmid != null">
<p>Paper: <a href="<%= request.getContextPath() %>/pmid/<ww:property value="pmid"/>">PMID <ww:property value="pmid"/></a>
  (<a href="<%= request.getContextPath() %>/annotation/annotateLiterature.action?litId=<ww:property value="literatureId"/>">annotate the paper</a>)</p>
<form id="startForm" method="post" action="<%= request.getContextPath() %>/annotation/ajaxStartAnnotateVariant.action"
    onsubmit="return curationPost(this, 'varAnnForm');">
  <input type="hidden" name="literatureId" value="<ww:property value="literatureId"/>"/>
  <input type="hidden" name="variantAnnotationId" value="<ww:property value="variantAnnotationId"/>"/>
  <ww:if test="variantAnnotationId == -1">
  <table class="form">
    <tr><th><label for="rsid">rsID</label></th><td><input type="text" id="rsid" name="rsid" value="<ww:if test="varLoc != null && varLoc.startsWith('rs')"><ww:property value="varLoc"/></ww:if>"/>
      or gene symbol (haplotypes) <input type="text" name="haploGeneSymbol" value="<ww:if test="varLoc != null && !varLoc.startsWith('rs')"><ww:property value="varLoc"/></ww:if>"/>
      <button type="button" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxLoadFindVariantResourceLink.action?rsId=' + encodeURIComponent(document.getElementById('rsid').value), 'varLocInfo');">Look up rsID</button>
      <button type="button" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxGetFindHaplotypes.action?haploGeneSymbol=' + encodeURIComponent(this.form.haploGeneSymbol.value), 'varLocInfo');">Haplotypes</button>
      <div id="varLocInfo" class="ajaxBox"></div></td></tr>
    <tr><th><label for="varAnnType">Type</label></th><td><select id="varAnnType" name="varAnnType">
      <ww:iterator value="@org.dramevel.api.annotation.VariantDataType@getAllSortedById()"><option value="<ww:property value="shortName"/>" <ww:if test="shortName == varAnnType">selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator></select></td></tr>
    <tr><th><label for="dup">Copy from annotation (ID)</label></th><td><input type="text" id="dup" name="duplicatedVarAnnId"/></td></tr>
  </table>
  </ww:if>
  <ww:else><input type="hidden" name="varAnnType" value="<ww:property value="varAnnType"/>"/></ww:else>
  <input type="submit" value="<ww:if test="variantAnnotationId == -1">Start</ww:if><ww:else>Open</ww:else>"/>
</form>
<div id="varAnnForm"></div>
<div id="varAnnResult" class="ajaxBox"></div>
<ww:if test="variantAnnotationId != -1"><script>curationPost(document.getElementById('startForm'), 'varAnnForm');</script></ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
