<%-- view of viewDrug (ViewDrugAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>View drug</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Can edit</th><td><ww:property value="canEdit"/></td></tr>
  <tr><th>Classification</th><td><ww:property value="classification"/></td></tr>
  <tr><th>First submission id</th><td><ww:property value="firstSubmissionId"/></td></tr>
  <tr><th>Has admet properties</th><td><ww:property value="hasAdmetProperties"/></td></tr>
  <tr><th>Has categories</th><td><ww:property value="hasCategories"/></td></tr>
  <tr><th>Has chemical properties</th><td><ww:property value="hasChemicalProperties"/></td></tr>
  <tr><th>Has class children</th><td><ww:property value="hasClassChildren"/></td></tr>
  <tr><th>Has data annotations</th><td><ww:property value="hasDataAnnotations"/></td></tr>
  <tr><th>Has datasets</th><td><ww:property value="hasDatasets"/></td></tr>
  <tr><th>Has drug interactions</th><td><ww:property value="hasDrugInteractions"/></td></tr>
  <tr><th>Has haplotypes</th><td><ww:property value="hasHaplotypes"/></td></tr>
  <tr><th>Has link annotations</th><td><ww:property value="hasLinkAnnotations"/></td></tr>
  <tr><th>Has metabolizing enzymes</th><td><ww:property value="hasMetabolizingEnzymes"/></td></tr>
  <tr><th>Has pharmacology properties</th><td><ww:property value="hasPharmacologyProperties"/></td></tr>
  <tr><th>Has properties</th><td><ww:property value="hasProperties"/></td></tr>
  <tr><th>Has similar drugs</th><td><ww:property value="hasSimilarDrugs"/></td></tr>
  <tr><th>Has tab xrefs</th><td><ww:property value="hasTabXrefs"/></td></tr>
  <tr><th>Has targets</th><td><ww:property value="hasTargets"/></td></tr>
  <tr><th>Has variant phenotypes</th><td><ww:property value="hasVariantPhenotypes"/></td></tr>
  <tr><th>Has vip</th><td><ww:property value="hasVip"/></td></tr>
  <tr><th>Image base url</th><td><ww:property value="imageBaseUrl"/></td></tr>
  <tr><th>Image size</th><td><ww:property value="imageSize"/></td></tr>
  <tr><th>Initial tab</th><td><ww:property value="initialTab"/></td></tr>
  <tr><th>Large image size</th><td><ww:property value="largeImageSize"/></td></tr>
  <tr><th>Previous query</th><td><ww:property value="previousQuery"/></td></tr>
  <tr><th>Smiles for display</th><td><ww:property value="smilesForDisplay"/></td></tr>
</table>
<ww:if test="admetTypes != null && admetTypes.size > 0"><h3>Admet types</h3><ul class="admetTypes"><ww:iterator value="admetTypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="attachedSubmissionEvents != null && attachedSubmissionEvents.size > 0"><h3>Attached submission events</h3><ul class="attachedSubmissionEvents"><ww:iterator value="attachedSubmissionEvents"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="attachedSubmissions != null && attachedSubmissions.size > 0"><h3>Attached submissions</h3><ul class="attachedSubmissions"><ww:iterator value="attachedSubmissions"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="categories != null && categories.size > 0"><h3>Categories</h3><ul class="categories"><ww:iterator value="categories"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="chemicalTypes != null && chemicalTypes.size > 0"><h3>Chemical types</h3><ul class="chemicalTypes"><ww:iterator value="chemicalTypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="classChildren != null && classChildren.size > 0"><h3>Class children</h3><ul class="classChildren"><ww:iterator value="classChildren"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="dataAnnotations != null && dataAnnotations.size > 0"><h3>Data annotations</h3><ul class="dataAnnotations"><ww:iterator value="dataAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="dataSources != null && dataSources.size > 0"><h3>Data sources</h3><ul class="dataSources"><ww:iterator value="dataSources"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="datasets != null && datasets.size > 0"><h3>Datasets</h3><ul class="datasets"><ww:iterator value="datasets"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="drug != null"><h3>Drug</h3><p><ww:if test="drug instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(drug, null)"/>"><ww:property value="drug.name"/></a> <ww:property value="drug.accessionId"/></ww:if><ww:else><ww:property value="drug"/></ww:else></p></ww:if>
<ww:if test="linkAnnTypes != null && linkAnnTypes.size > 0"><h3>Link ann types</h3><ul class="linkAnnTypes"><ww:iterator value="linkAnnTypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="linkAnnotations != null && linkAnnotations.size > 0"><h3>Link annotations</h3><ul class="linkAnnotations"><ww:iterator value="linkAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="pharmacologyTypes != null && pharmacologyTypes.size > 0"><h3>Pharmacology types</h3><ul class="pharmacologyTypes"><ww:iterator value="pharmacologyTypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="similarDrugs != null && similarDrugs.size > 0"><h3>Similar drugs</h3><ul class="similarDrugs"><ww:iterator value="similarDrugs"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="variantDrugMap != null && variantDrugMap.size > 0"><h3>Variant drug map</h3><ul class="variantDrugMap"><ww:iterator value="variantDrugMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="variantPhenotypes != null && variantPhenotypes.size > 0"><h3>Variant phenotypes</h3><ul class="variantPhenotypes"><ww:iterator value="variantPhenotypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="xrefResources != null && xrefResources.size > 0"><h3>Xref resources</h3><ul class="xrefResources"><ww:iterator value="xrefResources"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
