<%-- the genome positions of a gene (UpdateGeneGpPositionsAction.load, objId): the form posts the new
     start and stop (they may only widen the original span) with the genes overlapping it now --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object == null"><h1>Gene positions</h1><p class="errors">No gene with the id <ww:property value="objId"/>.</p></ww:if>
<ww:else>
<h1>Positions of <ww:property value="object.symbol"/></h1>
<ww:if test="fieldErrors != null && fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul></ww:if>
<form action="<%= request.getContextPath() %>/annotation/updateGeneGpPositions.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  <table class="properties">
    <tr><th>Chromosome</th><td><ww:property value="object.chromosome.name"/></td></tr>
    <tr><th>Original span</th><td><ww:property value="object.originalGpStartPosition"/>-<ww:property value="object.originalGpStopPosition"/></td></tr>
    <tr><th>Start</th><td><input type="text" name="gpStartPosition" value="<ww:property value="object.gpStartPosition"/>"/></td></tr>
    <tr><th>Stop</th><td><input type="text" name="gpStopPosition" value="<ww:property value="object.gpStopPosition"/>"/></td></tr>
  </table>
  <ww:iterator value="overlappingGenes"><input type="hidden" name="existingOverlappingGeneId" value="<ww:property value="accessionId"/>"/></ww:iterator>
  <input type="submit" value="Update positions"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<h2>Overlapping genes</h2>
<ul><ww:iterator value="overlappingGenes"><li><ww:property value="symbol"/> (<ww:property value="accessionId"/>) <ww:property value="gpStartPosition"/>-<ww:property value="gpStopPosition"/></li></ww:iterator></ul>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
