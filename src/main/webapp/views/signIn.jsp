<%-- the sign-in form (SignInAction: load shows it, execute checks it; both over HTTPS) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Sign in</h1>
<form action="<%= request.getContextPath() %>/signIn.action" method="post">
  <input type="hidden" name="redirect" value="<ww:property value="redirect"/>"/>
  <table class="properties">
    <tr><th>User ID</th><td><input type="text" name="userId" value="<ww:property value="userId"/>"/></td></tr>
    <tr><th>Password</th><td><input type="password" name="password"/></td></tr>
  </table>
  <input type="submit" value="Sign in"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<p><a href="<%= request.getContextPath() %>/accountReminder.action">Forgot your user ID or password?</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
