<%-- take on another user's identity (AssumeIdentityAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Assume identity</h1>
<ww:if test="profile != null"><p class="messages">You are now signed in as <ww:property value="profile.userId"/> (<ww:property value="profile.name"/>).</p></ww:if>
<form action="<%= request.getContextPath() %>/admin/assumeIdentity.action" method="post">
  User id <input type="text" name="userId" value="<ww:property value="userId"/>"/> <input type="submit" value="Assume identity"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
