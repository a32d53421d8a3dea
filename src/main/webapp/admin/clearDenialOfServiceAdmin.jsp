<%-- view of clearDenialOfServiceAdmin (DenialOfServiceAdminAction.clear) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Clear denial of service admin</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
