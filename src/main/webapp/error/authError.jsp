<%-- Not allowed --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Not allowed</h1>
<p>Your account does not have the privileges this page needs.</p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
