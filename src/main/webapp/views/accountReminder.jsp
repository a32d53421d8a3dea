<%-- account reminder (AccountReminderAction.execute): a new password is mailed to the address given --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Forgot your user ID or password?</h1>
<% if ("POST".equals(request.getMethod())) { %>
<ww:if test="fieldErrors.size == 0 && actionErrors.size == 0">
<p>We sent your user ID and a new password to <ww:property value="email"/>.</p>
</ww:if>
<ww:else><p class="error"><ww:property value="fieldErrors['email'][0]"/></p></ww:else>
<% } %>
<p>Give the e-mail address of your account: we mail you your user ID and a new password.</p>
<form action="<%= request.getContextPath() %>/accountReminder.action" method="post">
  <table class="properties">
    <tr><th>E-mail</th><td><input type="text" name="email" value="<ww:property value="email"/>"/></td></tr>
  </table>
  <input type="submit" value="Send"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
