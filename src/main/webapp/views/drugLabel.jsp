<%-- page of a DrugLabel object: LoadObjectAction forwards here (/views/{class}.jsp) when xwork.xml routes the type to no action --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object != null">
<h1><ww:property value="object.objectType.displayName"/> <ww:property value="object.name"/></h1>
<table class="properties">
  <tr><th>Accession id</th><td><ww:property value="object.accessionId"/></td></tr>
  <tr><th>Symbol</th><td><ww:property value="object.symbol"/></td></tr>
  <tr><th>Description</th><td><ww:property value="object"/></td></tr>
</table>
</ww:if>
<ww:else><h1>Not found</h1></ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
