<%-- view of updateGeneGpPositions (UpdateGeneGpPositionsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Update gene gp positions</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
</table>
<ww:if test="model != null"><h3>Model</h3><p><ww:if test="model instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(model, null)"/>"><ww:property value="model.name"/></a> <ww:property value="model.accessionId"/></ww:if><ww:else><ww:property value="model"/></ww:else></p></ww:if>
<ww:if test="overlappingGenes != null && overlappingGenes.size > 0"><h3>Overlapping genes</h3><ul class="overlappingGenes"><ww:iterator value="overlappingGenes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
