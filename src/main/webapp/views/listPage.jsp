<%-- the wiki pages of this schema (PageAction.list), for developers --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Pages</h1>
<form action="<%= request.getContextPath() %>/newPage.action" method="get">
  New page: key <input type="text" name="key" size="20"/> title <input type="text" name="title" size="40"/> <input type="submit" value="Create"/>
</form>
<ww:if test="hasUnapprovedPages">
<form action="<%= request.getContextPath() %>/approveAllPage.action" method="post"><input type="submit" value="Approve all changed pages"/></form>
</ww:if>
<table class="list">
  <tr><th>Key</th><th>Title</th><th>Parent</th><th>Changed by</th><th>Changed</th><th>Needs approval</th></tr>
<ww:iterator value="pages">
  <tr><td><a href="<%= request.getContextPath() %>/page/<ww:property value="key"/>"><ww:property value="key"/></a></td>
      <td><ww:property value="title"/></td><td><ww:property value="parentPage"/></td>
      <td><ww:property value="userId"/></td><td><ww:property value="timestamp"/></td>
      <td class="needsApproval"><ww:if test="needsApproval(top)">yes</ww:if></td></tr>
</ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
