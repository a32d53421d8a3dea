<%-- view of ajaxRemoveEditAltName (EditAltNameAction.ajaxRemove) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove edit alt name</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Alt name</th><td><ww:property value="altName"/></td></tr>
  <tr><th>Alt name id</th><td><ww:property value="altNameId"/></td></tr>
  <tr><th>Name type</th><td><ww:property value="nameType"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Source</th><td><ww:property value="source"/></td></tr>
</table>
