<%-- a news item changed (UpdateNewsItemsAction); the list follows by redirect --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>News item</h1>
<p><a href="<%= request.getContextPath() %>/dev/updateNewsItems.action?newsType=<ww:property value="newsType"/>">News items</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
