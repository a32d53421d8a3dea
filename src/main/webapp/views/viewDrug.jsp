<%-- view of viewDrug (ViewDrugAction.execute): the drug's own data and its dosing guidelines (request data pkDosingGuidelines) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="drug != null">
<h1><ww:property value="drug.name" escape="true"/></h1>
<table class="properties">
  <tr><th>Accession id</th><td><ww:property value="drug.accessionId"/></td></tr>
  <tr><th>Name</th><td><ww:property value="drug.name" escape="true"/></td></tr>
  <ww:if test="drug.type != null"><tr><th>Type</th><td><ww:property value="drug.type.displayName"/></td></tr></ww:if>
  <ww:if test="drug.source != null"><tr><th>Source</th><td><ww:property value="drug.source.displayName"/></td></tr></ww:if>
  <ww:if test="smilesForDisplay != null"><tr><th>SMILES</th><td><ww:property value="smilesForDisplay" escape="true"/></td></tr></ww:if>
</table>
<%@ include file="/WEB-INF/jsp/objectData.jspf" %>
<ww:if test="#request.pkDosingGuidelines != null && !#request.pkDosingGuidelines.isEmpty()">
<h3>Dosing guidelines</h3>
<ww:iterator value="#request.pkDosingGuidelines.entrySet()">
<div class="dosingGuideline">
  <h4><ww:iterator value="key.sources" status="sourceStatus"><ww:property value="displayName"/><ww:if test="!#sourceStatus.last">, </ww:if></ww:iterator></h4>
  <ww:set name="guidelineGenes" value="key.targets.{? #this.objectType == @org.dramevel.model.ObjectType@GENE}"/>
  <ww:if test="!#guidelineGenes.isEmpty()"><p>Genes: <ww:iterator value="#guidelineGenes" status="geneStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:if test="symbol != null"><ww:property value="symbol" escape="true"/></ww:if><ww:else><ww:property value="name" escape="true"/></ww:else></a><ww:if test="!#geneStatus.last">, </ww:if></ww:iterator></p></ww:if>
  <div class="dataAnnotation"><ww:if test="value != null"><ww:property value="value"/></ww:if><ww:else><ww:property value="key.text" escape="true"/></ww:else></div>
  <ww:if test="key.lastUpdated != null"><p class="updated">Updated <ww:property value="key.lastUpdated"/></p></ww:if>
</div>
</ww:iterator>
</ww:if>
<ww:if test="hasCategories"><h3>Categories</h3><ul class="categories"><ww:iterator value="categories"><li><ww:property value="term" escape="true"/> (<ww:property value="resource.displayName"/> <ww:property value="ontologyId" escape="true"/>)</li></ww:iterator></ul></ww:if>
<ww:if test="hasClassChildren"><h3>Drugs in this class</h3><ul class="classChildren"><ww:iterator value="classChildren"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="drug.components != null && !drug.components.isEmpty()"><h3>Components</h3><ul class="components"><ww:iterator value="drug.components"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="hasSimilarDrugs"><h3>Similar drugs</h3><ul class="similarDrugs"><ww:iterator value="similarDrugs"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a> (<ww:property value="[1].getSimilarityScore(top)"/>)</li></ww:iterator></ul></ww:if>
<ww:if test="datasets != null && !datasets.isEmpty()"><h3>Datasets</h3><ul class="datasets"><ww:iterator value="datasets"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
