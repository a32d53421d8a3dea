<%-- view of ajaxOntologyBrowser (OntologyBrowserAction.ajax) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax ontology browser</h1>
<table class="properties">
  <tr><th>Prune</th><td><ww:property value="prune"/></td></tr>
  <tr><th>Resource</th><td><ww:property value="resource"/></td></tr>
</table>
