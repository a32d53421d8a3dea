<%-- view of ajaxAddEditMetabolite (EditMetaboliteAction.ajaxAdd) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax add edit metabolite</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Control id</th><td><ww:property value="controlId"/></td></tr>
  <tr><th>Enzyme id</th><td><ww:property value="enzymeId"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Phase</th><td><ww:property value="phase"/></td></tr>
</table>
