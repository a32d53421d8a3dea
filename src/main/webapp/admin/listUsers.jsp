<%-- the users (ListUsersAction; statusFilter notApproved, approved, denied or retired; loadComments and loadReferrals add the request reason or referral) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Users</h1>
<form action="<%= request.getContextPath() %>/admin/listUsers.action" method="get">
  Status <select name="statusFilter"><option value="">any</option>
  <ww:iterator value="@org.dramevel.model.user.UserStatus@getAllSortedById()"><option value="<ww:property value="shortName"/>" <ww:if test="statusFilter == top">selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator></select>
  <input type="submit" value="List"/>
</form>
<p><a href="<%= request.getContextPath() %>/admin/loadCommentsListUsers.action">With request reasons</a> |
   <a href="<%= request.getContextPath() %>/admin/loadReferralsListUsers.action">With referrals</a></p>
<table class="list" id="users">
  <tr><th>User id</th><th>Name</th><th>Status</th><th></th><th></th></tr>
<ww:iterator value="users">
  <tr><td><ww:property value="userId"/></td><td><ww:property value="name"/></td><td><ww:property value="status.displayName"/></td>
      <td><ww:property value="getRelatedInfo(top)"/></td>
      <td><form action="<%= request.getContextPath() %>/admin/assumeIdentity.action" method="post"><input type="hidden" name="userId" value="<ww:property value="userId"/>"/><input type="submit" value="Assume identity"/></form></td></tr>
</ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
