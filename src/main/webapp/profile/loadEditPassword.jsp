<%-- the password form (EditPasswordAction.load; also the input of editPassword), over HTTPS: the signed-in
     user's own password, or (admins) the one of objId=<user id>&objCls=User, which needs no current password --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Change the password of <ww:property value="profile.userId"/></h1>
<form action="<%= request.getContextPath() %>/profile/editPassword.action" method="post">
  <ww:if test="object != null"><input type="hidden" name="objCls" value="User"/><input type="hidden" name="objId" value="<ww:property value="object.userId"/>"/></ww:if>
  <table class="properties">
    <ww:if test="!userIsAdmin">
    <tr><th>Current password</th><td><input type="password" name="currentPassword"/>
      <span class="error"><ww:property value="fieldErrors['currentPassword'][0]"/></span></td></tr>
    </ww:if>
    <tr><th>New password</th><td><input type="password" name="newPassword"/>
      <span class="error"><ww:property value="fieldErrors['newPassword'][0]"/></span></td></tr>
    <tr><th>New password again</th><td><input type="password" name="checkNewPassword"/>
      <span class="error"><ww:property value="fieldErrors['checkNewPassword'][0]"/></span></td></tr>
  </table>
  <input type="submit" value="Change"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
