<%-- view of otlSignIn (SignInAction.otl) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Otl sign in</h1>
<table class="properties">
  <tr><th>Password</th><td><ww:property value="password"/></td></tr>
  <tr><th>User id</th><td><ww:property value="userId"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
