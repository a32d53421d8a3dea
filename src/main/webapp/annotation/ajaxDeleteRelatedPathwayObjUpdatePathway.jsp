<%-- view of ajaxDeleteRelatedPathwayObjUpdatePathway (UpdatePathwayAction.ajaxDeleteRelatedPathwayObj) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax delete related pathway obj update pathway</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Date</th><td><ww:property value="date"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Pgg pmid</th><td><ww:property value="pggPmid"/></td></tr>
</table>
