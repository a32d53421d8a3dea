<%-- a project saved (EditProjectAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Project saved</h1>
<p class="messages">The project <ww:property value="nickname"/> is saved.</p>
<p><a href="<%= request.getContextPath() %>/loadProject.action?nick=<ww:property value="nickname"/>">The project</a> |
   <a href="<%= request.getContextPath() %>/loadProjects.action">All projects</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
