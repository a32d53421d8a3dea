<%-- view of loadCommentsListUsers (ListUsersAction.loadComments) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load comments list users</h1>
<table class="properties">
  <tr><th>Status filter</th><td><ww:property value="statusFilter"/></td></tr>
</table>
<ww:if test="users != null && users.size > 0"><h3>Users</h3><ul class="users"><ww:iterator value="users"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
