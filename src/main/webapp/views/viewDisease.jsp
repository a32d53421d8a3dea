<%-- view of viewDisease (ViewDiseaseAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>View disease</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Can edit</th><td><ww:property value="canEdit"/></td></tr>
  <tr><th>First submission id</th><td><ww:property value="firstSubmissionId"/></td></tr>
  <tr><th>Has categories</th><td><ww:property value="hasCategories"/></td></tr>
  <tr><th>Has data annotations</th><td><ww:property value="hasDataAnnotations"/></td></tr>
  <tr><th>Has datasets</th><td><ww:property value="hasDatasets"/></td></tr>
  <tr><th>Has drug interactions</th><td><ww:property value="hasDrugInteractions"/></td></tr>
  <tr><th>Has haplotypes</th><td><ww:property value="hasHaplotypes"/></td></tr>
  <tr><th>Has link annotations</th><td><ww:property value="hasLinkAnnotations"/></td></tr>
  <tr><th>Has tab xrefs</th><td><ww:property value="hasTabXrefs"/></td></tr>
  <tr><th>Has targets</th><td><ww:property value="hasTargets"/></td></tr>
  <tr><th>Has variant phenotypes</th><td><ww:property value="hasVariantPhenotypes"/></td></tr>
  <tr><th>Has vip</th><td><ww:property value="hasVip"/></td></tr>
  <tr><th>Initial tab</th><td><ww:property value="initialTab"/></td></tr>
  <tr><th>Previous query</th><td><ww:property value="previousQuery"/></td></tr>
</table>
<ww:if test="alternateNames != null && alternateNames.size > 0"><h3>Alternate names</h3><ul class="alternateNames"><ww:iterator value="alternateNames"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="attachedSubmissionEvents != null && attachedSubmissionEvents.size > 0"><h3>Attached submission events</h3><ul class="attachedSubmissionEvents"><ww:iterator value="attachedSubmissionEvents"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="attachedSubmissions != null && attachedSubmissions.size > 0"><h3>Attached submissions</h3><ul class="attachedSubmissions"><ww:iterator value="attachedSubmissions"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="categories != null && categories.size > 0"><h3>Categories</h3><ul class="categories"><ww:iterator value="categories"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="dataAnnotations != null && dataAnnotations.size > 0"><h3>Data annotations</h3><ul class="dataAnnotations"><ww:iterator value="dataAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="dataSources != null && dataSources.size > 0"><h3>Data sources</h3><ul class="dataSources"><ww:iterator value="dataSources"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="datasets != null && datasets.size > 0"><h3>Datasets</h3><ul class="datasets"><ww:iterator value="datasets"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="disease != null"><h3>Disease</h3><p><ww:if test="disease instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(disease, null)"/>"><ww:property value="disease.name"/></a> <ww:property value="disease.accessionId"/></ww:if><ww:else><ww:property value="disease"/></ww:else></p></ww:if>
<ww:if test="linkAnnotations != null && linkAnnotations.size > 0"><h3>Link annotations</h3><ul class="linkAnnotations"><ww:iterator value="linkAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="ontologies != null && ontologies.size > 0"><h3>Ontologies</h3><ul class="ontologies"><ww:iterator value="ontologies"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="variantDrugMap != null && variantDrugMap.size > 0"><h3>Variant drug map</h3><ul class="variantDrugMap"><ww:iterator value="variantDrugMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="variantPhenotypes != null && variantPhenotypes.size > 0"><h3>Variant phenotypes</h3><ul class="variantPhenotypes"><ww:iterator value="variantPhenotypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="xrefResources != null && xrefResources.size > 0"><h3>Xref resources</h3><ul class="xrefResources"><ww:iterator value="xrefResources"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
