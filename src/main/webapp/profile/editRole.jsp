<%-- role saved (EditRoleAction.execute, the admin's own role) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Role saved</h1>
<p>The role of <ww:property value="profile.name"/> in <ww:property value="object.project.name"/> was saved.
  <a href="<%= request.getContextPath() %>/profile/loadProfile.action">Back to the profile</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
