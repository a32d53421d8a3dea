<%-- the genome positions of a gene after an update (UpdateGeneGpPositionsAction.execute): the genes
     that overlap it, new ones and no longer overlapping ones marked --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Positions of <ww:property value="object.symbol"/></h1>
<ww:if test="fieldErrors != null && fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul>
<p><a href="<%= request.getContextPath() %>/annotation/loadUpdateGeneGpPositions.action?objId=<ww:property value="object.accessionId"/>">Back</a></p></ww:if>
<ww:else>
<p class="position"><ww:property value="object.chromosome.name"/>: <ww:property value="formatNumber(object.gpStartPosition)"/>-<ww:property value="formatNumber(object.gpStopPosition)"/></p>
<h2>Overlapping genes</h2>
<ul><ww:iterator value="overlappingGenes"><li><ww:property value="symbol"/> (<ww:property value="accessionId"/>)
  <ww:if test="isNewOverlappingGene(top)"> <strong>new</strong></ww:if><ww:if test="isRemovedOverlappingGene(top)"> <strong>no longer overlapping</strong></ww:if></li></ww:iterator></ul>
<p><a href="<%= request.getContextPath() %>/annotation/loadUpdateGene.action?objId=<ww:property value="object.accessionId"/>">Back to the gene</a></p>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
