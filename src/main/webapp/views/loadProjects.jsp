<%-- view of loadProjects (LoadProjectsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load projects</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
