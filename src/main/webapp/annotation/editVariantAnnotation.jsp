<%-- view of editVariantAnnotation (EditVariantAnnotationAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Edit variant annotation</h1>
<table class="properties">
  <tr><th>Literature id</th><td><ww:property value="literatureId"/></td></tr>
  <tr><th>Minimum edit privilege</th><td><ww:property value="minimumEditPrivilege"/></td></tr>
  <tr><th>Pmid</th><td><ww:property value="pmid"/></td></tr>
  <tr><th>Var ann type</th><td><ww:property value="varAnnType"/></td></tr>
  <tr><th>Var loc</th><td><ww:property value="varLoc"/></td></tr>
  <tr><th>Variant annotation id</th><td><ww:property value="variantAnnotationId"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
