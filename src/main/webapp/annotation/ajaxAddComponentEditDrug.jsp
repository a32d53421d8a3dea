<%-- view of ajaxAddComponentEditDrug (EditDrugAction.ajaxAddComponent) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax add component edit drug</h1>
<table class="properties">
  <tr><th>Component id</th><td><ww:property value="componentId"/></td></tr>
  <tr><th>Drug id</th><td><ww:property value="drugId"/></td></tr>
  <tr><th>Name</th><td><ww:property value="name"/></td></tr>
  <tr><th>Type</th><td><ww:property value="type"/></td></tr>
</table>
