<%-- a wiki page deleted from preview and live (PageAction.delete) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Delete page</h1>
<ww:if test="actionErrors.size == 0"><p class="messages">The page <ww:property value="key"/> is deleted.</p></ww:if>
<p><a href="<%= request.getContextPath() %>/listPage.action">All pages</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
