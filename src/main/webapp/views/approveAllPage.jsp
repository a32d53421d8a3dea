<%-- every changed page copied to live (PageAction.approveAll) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Approve all pages</h1>
<ww:if test="actionErrors.size == 0"><p class="messages">Every changed page is approved.</p></ww:if>
<p><a href="<%= request.getContextPath() %>/listPage.action">All pages</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
