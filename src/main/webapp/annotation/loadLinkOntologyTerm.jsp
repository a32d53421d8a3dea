<%-- view of loadLinkOntologyTerm (LinkOntologyTermAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load link ontology term</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Ont term id</th><td><ww:property value="ontTermId"/></td></tr>
  <tr><th>Resource</th><td><ww:property value="resource"/></td></tr>
  <tr><th>Resource id</th><td><ww:property value="resourceId"/></td></tr>
  <tr><th>Term</th><td><ww:property value="term"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
