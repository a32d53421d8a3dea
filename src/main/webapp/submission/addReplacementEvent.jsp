<%-- view of addReplacementEvent (AddReplacementEventAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Add replacement event</h1>
<table class="properties">
  <tr><th>Replaced by id</th><td><ww:property value="replacedById"/></td></tr>
  <tr><th>Replaces id</th><td><ww:property value="replacesId"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
