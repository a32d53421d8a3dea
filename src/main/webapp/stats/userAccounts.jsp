<%-- view of userAccounts (UserAccountsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>User accounts</h1>
<table class="properties">
  <tr><th>Approved accounts total</th><td><ww:property value="approvedAccountsTotal"/></td></tr>
  <tr><th>Denied accounts total</th><td><ww:property value="deniedAccountsTotal"/></td></tr>
  <tr><th>Pending accounts total</th><td><ww:property value="pendingAccountsTotal"/></td></tr>
  <tr><th>Retired accounts total</th><td><ww:property value="retiredAccountsTotal"/></td></tr>
</table>
<ww:if test="accountsCountry != null && accountsCountry.size > 0"><h3>Accounts country</h3><ul class="accountsCountry"><ww:iterator value="accountsCountry"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="accountsEmail != null && accountsEmail.size > 0"><h3>Accounts email</h3><ul class="accountsEmail"><ww:iterator value="accountsEmail"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="accountsMonthly != null && accountsMonthly.size > 0"><h3>Accounts monthly</h3><ul class="accountsMonthly"><ww:iterator value="accountsMonthly"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="accountsProject != null && accountsProject.size > 0"><h3>Accounts project</h3><ul class="accountsProject"><ww:iterator value="accountsProject"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="accountsState != null && accountsState.size > 0"><h3>Accounts state</h3><ul class="accountsState"><ww:iterator value="accountsState"><li><ww:property/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
