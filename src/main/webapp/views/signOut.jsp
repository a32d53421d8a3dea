<%-- signOut (SignOutAction.execute): the user was removed from the session and the sign-in cookie deleted --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Signed out</h1>
<p>You are signed out. <a href="<%= request.getContextPath() %>/startSignIn.action">Sign in again</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
