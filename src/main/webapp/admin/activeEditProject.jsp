<%-- a project made active again (EditProjectAction.active) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Project activated</h1>
<p><a href="<%= request.getContextPath() %>/loadProject.action?id=<ww:property value="id"/>">The project</a> |
   <a href="<%= request.getContextPath() %>/admin/loadEditProject.action">New project</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
