<%-- view of searchNewObject (NewObjectAction.search) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Search new object</h1>
<table class="properties">
  <tr><th>Combo1</th><td><ww:property value="combo1"/></td></tr>
  <tr><th>Combo2</th><td><ww:property value="combo2"/></td></tr>
  <tr><th>Fill in</th><td><ww:property value="fillIn"/></td></tr>
  <tr><th>Name</th><td><ww:property value="name"/></td></tr>
  <tr><th>Name is number</th><td><ww:property value="nameIsNumber"/></td></tr>
  <tr><th>Name type</th><td><ww:property value="nameType"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Source</th><td><ww:property value="source"/></td></tr>
  <tr><th>Source id</th><td><ww:property value="sourceId"/></td></tr>
  <tr><th>Type</th><td><ww:property value="type"/></td></tr>
</table>
<ww:if test="dictResults != null && dictResults.size > 0"><h3>Dict results</h3><ul class="dictResults"><ww:iterator value="dictResults"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="pgkbResults != null && pgkbResults.size > 0"><h3>Pgkb results</h3><ul class="pgkbResults"><ww:iterator value="pgkbResults"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="supportedTypes != null && supportedTypes.size > 0"><h3>Supported types</h3><ul class="supportedTypes"><ww:iterator value="supportedTypes"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
