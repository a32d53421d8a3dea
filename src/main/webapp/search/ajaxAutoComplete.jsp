<%-- view of ajaxAutoComplete (AutoCompleteAction.ajax) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax auto complete</h1>
<table class="properties">
  <tr><th>Is sort by alpha</th><td><ww:property value="isSortByAlpha"/></td></tr>
  <tr><th>Query</th><td><ww:property value="query"/></td></tr>
</table>
