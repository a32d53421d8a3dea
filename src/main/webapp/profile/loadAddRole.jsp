<%-- the add-role form (AddRoleAction.load, admins; also the input of addRole): a project and the user's
     privileges in it, for the user objId=<user id>&objCls=User --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Add a role for <ww:property value="profile.name"/></h1>
<form action="<%= request.getContextPath() %>/profile/addRole.action" method="post">
  <input type="hidden" name="objCls" value="User"/><input type="hidden" name="objId" value="<ww:property value="profile.userId"/>"/>
  <table class="properties">
    <tr><th>Project</th><td><select name="projectId">
      <ww:iterator value="projects"><option value="<ww:property value="id"/>"><ww:property value="name"/> (<ww:property value="nickname"/>)</option></ww:iterator>
    </select> <span class="error"><ww:property value="fieldErrors['projectId'][0]"/></span></td></tr>
    <tr><th>Privileges</th><td><ww:iterator value="@org.dramevel.model.user.ProjectPrivilege@values()">
      <label><input type="checkbox" name="projectPrivileges" value="<ww:property value="id"/>"/> <ww:property value="displayName"/></label><br/></ww:iterator></td></tr>
  </table>
  <input type="submit" value="Add"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
