<%-- view of ontologyBrowser (OntologyBrowserAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Ontology browser</h1>
<table class="properties">
  <tr><th>Prune</th><td><ww:property value="prune"/></td></tr>
  <tr><th>Resource</th><td><ww:property value="resource"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
