<%-- the role form (EditRoleAction.load, admins; also the input of editRole): the role objId=<role id>&objCls=UserRole,
     its project and privileges (set on the role, the action's model) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Role of <ww:property value="profile.name"/> in <ww:property value="object.project.name"/></h1>
<form action="<%= request.getContextPath() %>/profile/editRole.action" method="post">
  <input type="hidden" name="objCls" value="UserRole"/><input type="hidden" name="objId" value="<ww:property value="object.id"/>"/>
  <table class="properties">
    <tr><th>Project</th><td><select name="project">
      <ww:iterator value="projects"><option value="<ww:property value="id"/>" <ww:if test="id == object.project.id">selected="selected"</ww:if>><ww:property value="name"/> (<ww:property value="nickname"/>)</option></ww:iterator>
    </select></td></tr>
    <tr><th>Privileges</th><td><ww:iterator value="@org.dramevel.model.user.ProjectPrivilege@values()">
      <label><input type="checkbox" name="projectPrivileges" value="<ww:property value="id"/>" <ww:if test="object.projectPrivileges.contains(top)">checked="checked"</ww:if>/> <ww:property value="displayName"/></label><br/></ww:iterator></td></tr>
  </table>
  <input type="submit" value="Save"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<p><a href="<%= request.getContextPath() %>/profile/deleteEditRole.action?objCls=UserRole&amp;objId=<ww:property value="object.id"/>">Delete this role</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
