<%-- view of editDrug (EditDrugAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Edit drug</h1>
<table class="properties">
  <tr><th>Component id</th><td><ww:property value="componentId"/></td></tr>
  <tr><th>Drug id</th><td><ww:property value="drugId"/></td></tr>
  <tr><th>Name</th><td><ww:property value="name"/></td></tr>
  <tr><th>Type</th><td><ww:property value="type"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
