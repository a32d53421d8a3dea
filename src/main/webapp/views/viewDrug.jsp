<%-- view of viewDrug (ViewDrugAction.execute): the drug's own data and what it is linked to (objectRelated.jspf) --%>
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
<%@ include file="/WEB-INF/jsp/objectRelated.jspf" %>
<ww:if test="hasCategories"><h3>Categories</h3><ul class="categories"><ww:iterator value="categories"><li><ww:property value="term" escape="true"/> (<ww:property value="resource.displayName"/> <ww:property value="ontologyId" escape="true"/>)</li></ww:iterator></ul></ww:if>
<ww:if test="hasClassChildren"><h3>Drugs in this class</h3><ul class="classChildren"><ww:iterator value="classChildren"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="drug.components != null && !drug.components.isEmpty()"><h3>Components</h3><ul class="components"><ww:iterator value="drug.components"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
<ww:if test="hasSimilarDrugs"><h3>Similar drugs</h3><ul class="similarDrugs"><ww:iterator value="similarDrugs"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a> (<ww:property value="[1].getSimilarityScore(top)"/>)</li></ww:iterator></ul></ww:if>
<ww:if test="datasets != null && !datasets.isEmpty()"><h3>Datasets</h3><ul class="datasets"><ww:iterator value="datasets"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
