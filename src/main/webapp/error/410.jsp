<%-- Gone --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Gone</h1>
<p>The object you asked for does not exist (any more). Try the <a href="<%= request.getContextPath() %>/search/index.jsp">search</a>.</p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
