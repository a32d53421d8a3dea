<%-- view of denialOfServiceAdmin (DenialOfServiceAdminAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Denial of service admin</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
