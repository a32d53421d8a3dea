<%-- Not allowed --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Not allowed</h1>
<p>This request is not allowed.</p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
