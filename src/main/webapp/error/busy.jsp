<%-- The site is busy --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>The site is busy</h1>
<p>Too many requests are being handled; please try again in a moment.</p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
