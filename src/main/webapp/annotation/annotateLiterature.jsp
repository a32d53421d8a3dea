<%-- The curation page of a paper (AnnotateLiteratureAction, by litId or pmid): the objects the paper is about
     (ajaxAnnotate saves them and approves them to the live database, ajaxRemove removes them, ajaxLitAnnData
     answers them as JSON) and its variant annotations --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<h1>Curate: <ww:property value="literature.title"/></h1>
<p><ww:property value="literature.journal"/> <ww:if test="literature.year > 0"><ww:property value="literature.year"/></ww:if>
  <ww:if test="pmid != null">PMID <a href="<%= request.getContextPath() %>/pmid/<ww:property value="pmid"/>"><ww:property value="pmid"/></a></ww:if>
  &middot; curation state: <ww:property value="literature.curationState.displayName"/> <ww:property value="literature.curatorId"/></p>
<h2>Objects discussed</h2>
<ww:if test="literatureAnnotation != null"><ul class="litAnn"><ww:iterator value="literatureAnnotation.relatedObjects">
  <li><ww:property value="objectType.displayName"/> <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></li></ww:iterator></ul></ww:if>
<form method="post" action="<%= request.getContextPath() %>/annotation/ajaxAnnotateAnnotateLiterature.action" onsubmit="return curationPost(this, 'litAnnResult');">
  <input type="hidden" name="litId" value="<ww:property value="litId"/>"/>
  <input type="hidden" name="literatureAnnotationId" value="<ww:if test="literatureAnnotation != null"><ww:property value="literatureAnnotation.id"/></ww:if><ww:else>-1</ww:else>"/>
  <p>The accession IDs (PA...) of the objects, one field each; saving replaces the list.</p>
  <table class="form">
    <ww:iterator value="#{'geneIds':'Genes', 'drugIds':'Drugs', 'diseaseIds':'Diseases', 'haplotypeIds':'Haplotypes', 'pathwayIds':'Pathways'}">
    <tr><th><ww:property value="value"/></th><td>
      <ww:set name="field" value="key"/>
      <ww:iterator value="literatureAnnotation.relatedObjects"><ww:if test="(objectType.shortName + 'Ids').toLowerCase() == #field.toLowerCase()"><label><input type="checkbox" name="<ww:property value="#field"/>" value="<ww:property value="accessionId"/>" checked="checked"/> <ww:property value="name"/></label> </ww:if></ww:iterator>
      <input type="text" name="<ww:property value="key"/>" size="12"/> <input type="text" name="<ww:property value="key"/>" size="12"/></td></tr>
    </ww:iterator>
  </table>
  <input type="submit" value="Save and approve"/>
  <button type="button" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxLitAnnDataAnnotateLiterature.action?litId=<ww:property value="litId"/>', 'litAnnResult');">Show as JSON</button>
  <button type="button" onclick="return confirm('Remove the objects of this paper?') &amp;&amp; curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveAnnotateLiterature.action?litId=<ww:property value="litId"/>', 'litAnnResult');">Remove</button>
</form>
<div id="litAnnResult" class="ajaxBox"></div>
<h2>Variant annotations</h2>
<ul><ww:iterator value="variantAnnotations"><li><a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?variantAnnotationId=<ww:property value="id"/>"><ww:property value="id"/></a>
  <ww:property value="variantDataType.displayName"/> <ww:property value="location.rsId"/> <ww:property value="alleleGenotype"/>: <ww:property value="sentence"/></li></ww:iterator>
  <li><a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?literatureId=<ww:property value="litId"/>">new variant annotation</a></li></ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
