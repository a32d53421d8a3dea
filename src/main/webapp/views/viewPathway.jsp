<%-- view of viewPathway (ViewPathwayAction.execute): the pathway's own data, its genes, drugs and
     related objects, its citation, every component by name, its reactions (the conversions the
     action resolves, with their inputs, outputs, controllers and evidence) and its downloads --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="pathway != null">
<h1><ww:property value="pathway.name" escape="true"/><ww:if test="pathway.subtitle != null"> <small><ww:property value="pathway.subtitle" escape="true"/></small></ww:if></h1>
<table class="properties">
  <tr><th>Accession id</th><td><ww:property value="pathway.accessionId"/></td></tr>
  <tr><th>Name</th><td><ww:property value="pathway.name" escape="true"/></td></tr>
  <ww:if test="pathway.shortDescription != null"><tr><th>Summary</th><td><ww:property value="pathway.shortDescription" escape="true"/></td></tr></ww:if>
  <ww:if test="pathway.authors != null && !pathway.authors.isEmpty()"><tr><th>Authors</th><td><ww:iterator value="pathway.authors" status="authorStatus"><ww:property value="name" escape="true"/><ww:if test="!#authorStatus.last">, </ww:if></ww:iterator></td></tr></ww:if>
  <tr><th>Origin</th><td><ww:if test="pathway.external">Imported<ww:if test="pathway.path != null"> from <a href="/redirect.jsp?p=<ww:property value="@java.net.URLEncoder@encode(pathway.path, 'UTF-8')"/>"><ww:property value="pathway.path" escape="true"/></a></ww:if></ww:if><ww:else>Curated</ww:else><ww:if test="pathway.underReview"> (under review)</ww:if></td></tr>
  <ww:if test="pathway.dateCreated != null"><tr><th>Created</th><td><ww:property value="dateCreated"/></td></tr></ww:if>
  <ww:if test="pathway.dateLastUpdated != null"><tr><th>Last updated</th><td><ww:property value="dateLastUpdated"/></td></tr></ww:if>
  <ww:if test="firstSubmissionId != null"><tr><th>Submission</th><td><a href="/views/loadSubmission.action?objId=<ww:property value="firstSubmissionId"/>"><ww:property value="firstSubmissionId"/></a></td></tr></ww:if>
  <ww:if test="projects != null && !projects.isEmpty()"><tr><th>Projects</th><td><ww:iterator value="projects" status="projectStatus"><a href="/loadProject.action?id=<ww:property value="id"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#projectStatus.last">, </ww:if></ww:iterator></td></tr></ww:if>
  <ww:if test="dataSources != null && !dataSources.isEmpty()"><tr><th>Data sources</th><td><ww:iterator value="dataSources" status="sourceStatus"><ww:property value="displayName"/><ww:if test="!#sourceStatus.last">, </ww:if></ww:iterator></td></tr></ww:if>
</table>
<ww:if test="canEdit"><p><a href="/annotation/loadUpdatePathway.action?objId=<ww:property value="pathway.accessionId"/>">Edit this pathway</a></p></ww:if>
<ww:if test="pathway.description != null"><div class="description"><ww:property value="pathway.description" escape="true"/></div></ww:if>
<ww:if test="descriptions != null && !descriptions.isEmpty()">
<h3>Description</h3>
<ww:iterator value="descriptions">
  <div class="dataAnnotation"><ww:if test="textHtml != null"><ww:property value="textHtml"/></ww:if><ww:else><ww:property value="text" escape="true"/></ww:else></div>
</ww:iterator>
</ww:if>
<ww:if test="pggPublication != null"><h3>Citation</h3><p class="citation"><ww:push value="pggPublication"><%@ include file="/WEB-INF/jsp/citation.jspf" %></ww:push></p></ww:if>
<%@ include file="/WEB-INF/jsp/objectData.jspf" %>
<ww:if test="pathway.genes != null && !pathway.genes.isEmpty()"><h3>Genes</h3><ul class="genes"><ww:iterator value="pathway.genes"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="symbol" escape="true"/></a> <ww:property value="name" escape="true"/></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.drugs != null && !pathway.drugs.isEmpty()"><h3>Drugs</h3><ul class="drugs"><ww:iterator value="pathway.drugs"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.diseases != null && !pathway.diseases.isEmpty()"><h3>Diseases</h3><ul class="diseases"><ww:iterator value="pathway.diseases"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.relatedGenes != null && !pathway.relatedGenes.isEmpty()"><h3>Related genes</h3><ul class="relatedGenes"><ww:iterator value="pathway.relatedGenes"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:if test="symbol != null"><ww:property value="symbol" escape="true"/></ww:if><ww:else><ww:property value="name" escape="true"/></ww:else></a></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.relatedDrugs != null && !pathway.relatedDrugs.isEmpty()"><h3>Related drugs</h3><ul class="relatedDrugs"><ww:iterator value="pathway.relatedDrugs"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.relatedDiseases != null && !pathway.relatedDiseases.isEmpty()"><h3>Related diseases</h3><ul class="relatedDiseases"><ww:iterator value="pathway.relatedDiseases"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.relatedPathways != null && !pathway.relatedPathways.isEmpty()"><h3>Related pathways</h3><ul class="relatedPathways"><ww:iterator value="pathway.relatedPathways"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.alternateViews != null && !pathway.alternateViews.isEmpty()"><h3>Alternate views</h3><ul class="alternateViews"><ww:iterator value="pathway.alternateViews"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.relatedPhenotypeDatasets != null && !pathway.relatedPhenotypeDatasets.isEmpty()"><h3>Phenotype datasets</h3><ul class="datasets"><ww:iterator value="pathway.relatedPhenotypeDatasets"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="components != null && !components.isEmpty()">
<h3>Reactions</h3>
<table class="list">
  <tr><th>Reaction</th><th>From</th><th>To</th><th>Controlled by</th><th>Evidence</th></tr>
  <ww:iterator value="components">
  <tr><td><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></td>
    <td><ww:if test="inputs != null"><ww:iterator value="[1].resolveEntities(inputs)" status="inStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:if test="symbol != null"><ww:property value="symbol" escape="true"/></ww:if><ww:else><ww:property value="name" escape="true"/></ww:else></a><ww:if test="!#inStatus.last">, </ww:if></ww:iterator></ww:if></td>
    <td><ww:if test="outputs != null"><ww:iterator value="[1].resolveEntities(outputs)" status="outStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:if test="symbol != null"><ww:property value="symbol" escape="true"/></ww:if><ww:else><ww:property value="name" escape="true"/></ww:else></a><ww:if test="!#outStatus.last">, </ww:if></ww:iterator></ww:if></td>
    <td><ww:iterator value="[1].resolveControls(controls)" status="ctrlStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:if test="symbol != null"><ww:property value="symbol" escape="true"/></ww:if><ww:else><ww:property value="name" escape="true"/></ww:else></a><ww:if test="!#ctrlStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:iterator value="[1].resolvePmids(top)" status="pmidStatus"><a href="/pmid/<ww:property/>">PMID <ww:property/></a><ww:if test="!#pmidStatus.last">, </ww:if></ww:iterator></td></tr>
  </ww:iterator>
</table>
</ww:if>
<ww:if test="pathway.pathwayComponents != null && !pathway.pathwayComponents.isEmpty()">
<h3>Components</h3>
<ul class="components"><ww:iterator value="pathway.pathwayComponents"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a> (<ww:property value="objectType.displayName"/>)</li></ww:iterator></ul>
</ww:if>
<ww:if test="pathway.literature != null && !pathway.literature.isEmpty()"><h3>Literature</h3><ul class="literature"><ww:iterator value="pathway.literature"><li><%@ include file="/WEB-INF/jsp/citation.jspf" %></li></ww:iterator></ul></ww:if>
<ww:if test="pathway.history != null && !pathway.history.isEmpty()"><h3>History</h3><ul class="history"><ww:iterator value="pathway.history"><li><ww:if test="date != null"><ww:property value="[1].formatDate(date)"/>: </ww:if><ww:property value="description" escape="true"/></li></ww:iterator></ul></ww:if>
<h3>Downloads</h3>
<ul class="downloads">
<ww:iterator value="pathway.external ? {'components', 'evidence'} : {'gpml', 'biopax', 'components', 'evidence'}">
  <ww:set name="downloadUrl" value="'/downloadPathwayData.action?pathwayPANumber=' + pathway.accessionId + '&pathwayName=' + @java.net.URLEncoder@encode(pathway.name, 'UTF-8') + '&downloadType=' + top"/>
  <li><a href="<ww:property value="#downloadUrl"/>"><ww:property/></a> (<a href="<ww:property value="#downloadUrl"/>&zip=true">zip</a>)</li>
</ww:iterator>
<ww:if test="pathwayEvidenceFileExists()"><li><a href="/views/pathway/<ww:property value="pathway.accessionId"/>-evidence.xls">evidence (Excel)</a></li></ww:if>
</ul>
<p>Downloads ask for sign-in<ww:if test="pathway.external">; an imported pathway has no uploaded GPML or BioPAX file</ww:if>.</p>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
