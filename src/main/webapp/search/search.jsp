<%-- view of search (SearchAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Search</h1>
<table class="properties">
  <tr><th>Action uri</th><td><ww:property value="actionUri"/></td></tr>
  <tr><th>All query args</th><td><ww:property value="allQueryArgs"/></td></tr>
  <tr><th>Base uri</th><td><ww:property value="baseUri"/></td></tr>
  <tr><th>Index last updated</th><td><ww:property value="indexLastUpdated"/></td></tr>
  <tr><th>Results per page</th><td><ww:property value="resultsPerPage"/></td></tr>
  <tr><th>Total</th><td><ww:property value="total"/></td></tr>
  <tr><th>Type filter</th><td><ww:property value="typeFilter"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
