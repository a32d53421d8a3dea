<%-- view of ajaxBrowseLiterature (BrowseLiteratureAction.ajax) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax browse literature</h1>
<table class="properties">
  <tr><th>Curator filter</th><td><ww:property value="curatorFilter"/></td></tr>
  <tr><th>Journal filter</th><td><ww:property value="journalFilter"/></td></tr>
  <tr><th>Lit set filter</th><td><ww:property value="litSetFilter"/></td></tr>
  <tr><th>Not curated only</th><td><ww:property value="notCuratedOnly"/></td></tr>
  <tr><th>Query</th><td><ww:property value="query"/></td></tr>
  <tr><th>Start index</th><td><ww:property value="startIndex"/></td></tr>
  <tr><th>Total</th><td><ww:property value="total"/></td></tr>
</table>
<ww:if test="journalFilterList != null && journalFilterList.size > 0"><h3>Journal filter list</h3><ul class="journalFilterList"><ww:iterator value="journalFilterList"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="litSetFilterNames != null && litSetFilterNames.size > 0"><h3>Lit set filter names</h3><ul class="litSetFilterNames"><ww:iterator value="litSetFilterNames"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
