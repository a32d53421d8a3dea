<%-- view of ajaxRemoveEditCrossReference (EditCrossReferenceAction.ajaxRemove) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove edit cross reference</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Name</th><td><ww:property value="name"/></td></tr>
  <tr><th>Resource</th><td><ww:property value="resource"/></td></tr>
  <tr><th>Resource id</th><td><ww:property value="resourceId"/></td></tr>
  <tr><th>Xref id</th><td><ww:property value="xrefId"/></td></tr>
</table>
