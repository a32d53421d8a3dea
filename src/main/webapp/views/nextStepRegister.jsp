<%-- registration, step one (RegisterAction.nextStep; also the input of stepTwo and success): the account.
     The profile being registered lives in the HTTP session; the form is sent over HTTPS. --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Register: your account</h1>
<p>Step 1 of 3. Choose a user ID and a password, and give the e-mail address we write to.</p>
<form action="<%= layoutSiteMgr.getBaseSslUrl() %>/stepTwoRegister.action" method="post">
  <table class="properties">
    <tr><th>User ID</th><td><input type="text" name="profile.userId" value="<ww:property value="profile.userId"/>"/>
      <span class="error"><ww:property value="fieldErrors['profile.userId'][0]"/></span></td></tr>
    <tr><th>E-mail</th><td><input type="text" name="profile.email" value="<ww:property value="profile.email"/>"/>
      <span class="error"><ww:property value="fieldErrors['profile.email'][0]"/></span></td></tr>
    <tr><th>E-mail again</th><td><input type="text" name="checkEmail" value="<ww:property value="checkEmail"/>"/>
      <span class="error"><ww:property value="fieldErrors['checkEmail'][0]"/></span></td></tr>
    <tr><th>Password</th><td><input type="password" name="profile.password"/>
      <span class="error"><ww:property value="fieldErrors['profile.password'][0]"/></span></td></tr>
    <tr><th>Password again</th><td><input type="password" name="checkPassword"/>
      <span class="error"><ww:property value="fieldErrors['checkPassword'][0]"/></span></td></tr>
  </table>
  <input type="submit" value="Next"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
