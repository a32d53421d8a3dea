<%-- password changed (EditPasswordAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Password changed</h1>
<p>The password of <ww:property value="profile.userId"/> was changed.
  <a href="<%= ((org.dramevel.webapp.site.SiteManager)application.getAttribute("siteManager")).getBaseHttpUrl() %>/profile/loadProfile.action">Back to the profile</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
