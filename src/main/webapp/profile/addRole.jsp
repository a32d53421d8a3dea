<%-- role added (AddRoleAction.execute): the profile page again, with the new role --%><%@ include file="/profile/loadProfile.jsp" %>
