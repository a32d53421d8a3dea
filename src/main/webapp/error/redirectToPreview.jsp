<%-- Editing happens on the preview site --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Editing happens on the preview site</h1>
<p>This site runs on the live database, where objects cannot be edited. <% if (layoutSiteMgr != null) { %>Please go to <a href="<%= layoutSiteMgr.getPreviewBaseHttpUrl() %>"><%= layoutSiteMgr.getPreviewBaseHttpUrl() %></a>.<% } %></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
