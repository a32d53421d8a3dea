<%-- denyEditProfile (EditProfileAction): the profile page again, with the message or errors above --%><%@ include file="/profile/loadProfile.jsp" %>
