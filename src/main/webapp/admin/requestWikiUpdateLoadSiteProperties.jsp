<%-- a wiki update requested (LoadSitePropertiesAction.requestWikiUpdate); the operators are told by mail --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Wiki update</h1>
<p>Requested: <ww:property value="wikiUpdateRequested"/></p>
<p><a href="<%= request.getContextPath() %>/admin/loadSiteProperties.action">Site properties</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
