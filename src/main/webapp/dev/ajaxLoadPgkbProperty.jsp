<%-- view of ajaxLoadPgkbProperty (PgkbPropertyAction.ajaxLoad) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax load pgkb property</h1>
<table class="properties">
  <tr><th>Id</th><td><ww:property value="id"/></td></tr>
</table>
<ww:if test="pgkbProperty != null"><h3>Pgkb property</h3><p><ww:if test="pgkbProperty instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(pgkbProperty, null)"/>"><ww:property value="pgkbProperty.name"/></a> <ww:property value="pgkbProperty.accessionId"/></ww:if><ww:else><ww:property value="pgkbProperty"/></ww:else></p></ww:if>
