<%-- view of signOut (SignOutAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Sign out</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
