<%-- registration saved (RegisterAction.success): the user waits for a curator's approval; errors show above --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Registration</h1>
<ww:if test="actionErrors == null || actionErrors.size == 0">
<p>Thank you, <ww:property value="profile.name"/>. Your account <b><ww:property value="profile.userId"/></b> was created.
  We sent a confirmation to <ww:property value="profile.email"/>. A curator will review the account; you can sign in once it is approved.</p>
</ww:if>
<p><a href="<%= request.getContextPath() %>/index.jsp">Home page</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
