<%-- user accounts by status, month, mail domain, country, state and project (UserAccountsAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>User accounts</h1>
<table class="properties" id="totals">
  <tr><th>Approved</th><td><ww:property value="approvedAccountsTotal"/></td></tr>
  <tr><th>Pending</th><td><ww:property value="pendingAccountsTotal"/></td></tr>
  <tr><th>Denied</th><td><ww:property value="deniedAccountsTotal"/></td></tr>
  <tr><th>Retired</th><td><ww:property value="retiredAccountsTotal"/></td></tr>
</table>
<h3>Approved accounts by mail domain</h3>
<table class="list"><ww:iterator value="accountsEmail"><tr><th><ww:property value="key"/></th><td><ww:property value="value"/></td></tr></ww:iterator></table>
<h3>Approved accounts by country</h3>
<table class="list"><ww:iterator value="accountsCountry"><ww:if test="value > 0"><tr><th><ww:property value="key"/></th><td><ww:property value="value"/></td></tr></ww:if></ww:iterator></table>
<h3>Approved accounts by state</h3>
<table class="list"><ww:iterator value="accountsState"><ww:if test="value > 0"><tr><th><ww:property value="key"/></th><td><ww:property value="value"/></td></tr></ww:if></ww:iterator></table>
<h3>Approved accounts by project</h3>
<table class="list"><ww:iterator value="accountsProject"><tr><th><ww:property value="key"/></th><td><ww:property value="value"/></td></tr></ww:iterator></table>
<h3>Accounts requested by month (months with requests, the current month left out)</h3>
<table class="list"><tr><th>Month</th><th>Approved</th><th>Pending</th><th>Denied</th><th>Retired</th><th>All</th></tr>
<ww:iterator value="accountsMonthly"><ww:if test="value.total > 0"><tr><th><ww:property value="key"/></th><td><ww:property value="value.approved"/></td><td><ww:property value="value.notApproved"/></td>
  <td><ww:property value="value.denied"/></td><td><ww:property value="value.retired"/></td><td><ww:property value="value.total"/></td></tr></ww:if></ww:iterator></table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
