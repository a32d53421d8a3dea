<%-- view of assumeIdentity (AssumeIdentityAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Assume identity</h1>
<table class="properties">
  <tr><th>User id</th><td><ww:property value="userId"/></td></tr>
</table>
<ww:if test="profile != null"><h3>Profile</h3><p><ww:if test="profile instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(profile, null)"/>"><ww:property value="profile.name"/></a> <ww:property value="profile.accessionId"/></ww:if><ww:else><ww:property value="profile"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
