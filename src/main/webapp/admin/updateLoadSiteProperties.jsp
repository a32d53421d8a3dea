<%-- the alert message and the submission switch saved (LoadSitePropertiesAction.update) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Site properties</h1>
<p>Alert message: <ww:property value="siteManager.alertMessage"/>; submissions <ww:if test="siteManager.submissionEnabled">enabled</ww:if><ww:else>disabled</ww:else>.</p>
<p><a href="<%= request.getContextPath() %>/admin/loadSiteProperties.action">Site properties</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
