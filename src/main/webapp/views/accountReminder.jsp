<%-- view of accountReminder (AccountReminderAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Account reminder</h1>
<table class="properties">
  <tr><th>Email</th><td><ww:property value="email"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
