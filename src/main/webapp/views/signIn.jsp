<%-- signIn / otlSignIn (SignInAction.execute, otl): the signed-in user, or the form again with its errors (HTTPS) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% if (session.getAttribute("pgkbUser") != null) { %>
<h1>Signed in</h1>
<p>You are signed in as <ww:property value="#session.pgkbUser.name"/> (<ww:property value="#session.pgkbUser.userId"/>).</p>
<ul>
  <li><a href="<%= request.getContextPath() %>/profile/loadProfile.action">Your profile</a></li>
  <li><a href="<%= request.getContextPath() %>/profile/loadEditPassword.action">Change your password</a></li>
  <li><a href="<%= layoutSiteMgr.getBaseHttpUrl() %>/index.jsp">Home page</a></li>
</ul>
<% } else { %>
<h1>Sign in</h1>
<form action="<%= request.getContextPath() %>/signIn.action" method="post">
  <input type="hidden" name="redirect" value="<ww:property value="redirect"/>"/>
  <table class="properties">
    <tr><th>User ID</th><td><input type="text" name="userId" value="<ww:property value="userId"/>"/></td></tr>
    <tr><th>Password</th><td><input type="password" name="password"/></td></tr>
  </table>
  <input type="submit" value="Sign in"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<p><a href="<%= request.getContextPath() %>/accountReminder.action">Forgot your user ID or password?</a>
  | <a href="<%= request.getContextPath() %>/nextStepRegister.action">Register</a></p>
<% } %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
