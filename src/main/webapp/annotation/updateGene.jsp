<%-- view of updateGene (UpdateGeneAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Update gene</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
