<%-- a user's profile (LoadProfileAction; also editProfile, approveEditProfile and denyEditProfile, which
     include this page): the signed-in user's own, or the one objId=<user id>&objCls=User names. The
     owner and admins get the edit form; admins also approve or deny the account and manage its roles. --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="profile != null">
<h1>Profile of <ww:property value="profile.name"/></h1>
<table class="properties">
  <tr><th>User ID</th><td><ww:property value="profile.userId"/></td></tr>
  <tr><th>E-mail</th><td><ww:property value="profile.email"/></td></tr>
  <tr><th>Account</th><td><ww:property value="profile.status.displayName"/></td></tr>
  <tr><th>Privileges</th><td><ww:iterator value="profile.privileges" status="st"><ww:property value="displayName"/><ww:if test="!#st.last">, </ww:if></ww:iterator></td></tr>
  <tr><th>Institution</th><td><ww:property value="profileData.institution"/></td></tr>
  <tr><th>Last sign-in</th><td><ww:property value="profile.lastLoginTimestamp"/></td></tr>
</table>

<h2>Roles in projects</h2>
<ww:if test="profile.roles == null || profile.roles.size == 0"><p>None.</p></ww:if>
<ul class="roles"><ww:iterator value="profile.roles"><li><ww:property value="project.name"/>:
  <ww:iterator value="projectPrivileges" status="st"><ww:property value="displayName"/><ww:if test="!#st.last">, </ww:if></ww:iterator>
  <ww:if test="userIsAdmin"> (<a href="<%= request.getContextPath() %>/profile/loadEditRole.action?objCls=UserRole&amp;objId=<ww:property value="id"/>">edit</a>
  | <a href="<%= request.getContextPath() %>/profile/deleteEditRole.action?objCls=UserRole&amp;objId=<ww:property value="id"/>">delete</a>)</ww:if></li></ww:iterator></ul>
<ww:if test="userIsAdmin"><p><a href="<%= request.getContextPath() %>/profile/loadAddRole.action?objCls=User&amp;objId=<ww:property value="profile.userId"/>">Add a role</a></p></ww:if>

<ww:if test="owner || userIsAdmin">
<h2>Edit the profile</h2>
<form action="<%= request.getContextPath() %>/profile/editProfile.action" method="post">
  <ww:if test="!owner"><input type="hidden" name="objCls" value="User"/><input type="hidden" name="objId" value="<ww:property value="profile.userId"/>"/></ww:if>
  <table class="properties">
    <tr><th>Display name</th><td><input type="text" name="profile.name" value="<ww:property value="profile.name"/>" size="40"/></td></tr>
    <tr><th>E-mail</th><td><input type="text" name="profile.email" value="<ww:property value="profile.email"/>" size="40"/></td></tr>
    <tr><th>First name</th><td><input type="text" name="profileData.firstName" value="<ww:property value="profileData.firstName"/>"/></td></tr>
    <tr><th>Last name</th><td><input type="text" name="profileData.lastName" value="<ww:property value="profileData.lastName"/>"/></td></tr>
    <tr><th>Position</th><td><input type="text" name="profileData.position" value="<ww:property value="profileData.position"/>"/></td></tr>
    <tr><th>Department</th><td><input type="text" name="profileData.dept" value="<ww:property value="profileData.dept"/>"/></td></tr>
    <tr><th>Institution</th><td><input type="text" name="profileData.institution" value="<ww:property value="profileData.institution"/>"/></td></tr>
    <tr><th>Address</th><td><input type="text" name="profileData.addr1" value="<ww:property value="profileData.addr1"/>"/><br/>
      <input type="text" name="profileData.addr2" value="<ww:property value="profileData.addr2"/>"/></td></tr>
    <tr><th>City</th><td><input type="text" name="profileData.city" value="<ww:property value="profileData.city"/>"/></td></tr>
    <tr><th>State or province</th><td><input type="text" name="profileData.state" value="<ww:property value="profileData.state"/>"/></td></tr>
    <tr><th>Postal code</th><td><input type="text" name="profileData.zip" value="<ww:property value="profileData.zip"/>"/></td></tr>
    <tr><th>Country</th><td><input type="text" name="profileData.country" value="<ww:property value="profileData.country"/>"/></td></tr>
    <tr><th>Phone</th><td><input type="text" name="profileData.phone" value="<ww:property value="profileData.phone"/>"/></td></tr>
    <ww:if test="userIsAdmin">
    <tr><th>Request reason</th><td><textarea name="profileData.requestReason" rows="2" cols="50"><ww:property value="profileData.requestReason"/></textarea></td></tr>
    <tr><th>Account notes</th><td><textarea name="profileData.accountNotes" rows="2" cols="50"><ww:property value="profileData.accountNotes"/></textarea></td></tr>
    </ww:if>
  </table>
  <ww:iterator value="fieldErrors"><p class="error"><ww:property value="value[0]"/></p></ww:iterator>
  <input type="submit" value="Save"/>
</form>
<p><a href="<%= request.getContextPath() %>/profile/loadEditPassword.action<ww:if test="!owner">?objCls=User&amp;objId=<ww:property value="profile.userId"/></ww:if>">Change the password</a></p>
</ww:if>

<ww:if test="userIsAdmin && !owner">
<h2>Account approval</h2>
<p>Reason given: <ww:property value="profileData.requestReason"/></p>
<ww:if test="profileData.accountNotes != null"><p>Notes: <ww:property value="profileData.accountNotes"/></p></ww:if>
<form action="<%= request.getContextPath() %>/profile/approveEditProfile.action" method="post" style="display:inline">
  <input type="hidden" name="objCls" value="User"/><input type="hidden" name="objId" value="<ww:property value="profile.userId"/>"/>
  <input type="submit" value="Approve"/></form>
<form action="<%= request.getContextPath() %>/profile/denyEditProfile.action" method="post" style="display:inline">
  <input type="hidden" name="objCls" value="User"/><input type="hidden" name="objId" value="<ww:property value="profile.userId"/>"/>
  <input type="submit" value="Deny"/></form>
</ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
