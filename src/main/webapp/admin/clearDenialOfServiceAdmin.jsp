<%-- a page's count of requests cleared (DenialOfServiceAdminAction.clear) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Requests in flight</h1>
<p class="messages">Cleared.</p>
<p><a href="<%= request.getContextPath() %>/admin/denialOfServiceAdmin.action">Requests in flight</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
