<%-- Page not found --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Page not found</h1>
<p>There is no page at this address. Try the <a href="<%= request.getContextPath() %>/search/index.jsp">search</a>.</p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
