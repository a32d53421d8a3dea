<%-- secureInput: a SecurityRequired action (sign-in, password) was asked for over HTTP; send the browser to the HTTPS address --%><%@ page import="org.dramevel.webapp.site.SiteManager"
%><%
  SiteManager secureSiteMgr = (SiteManager)application.getAttribute("siteManager");
  String uri = (String)request.getAttribute("javax.servlet.forward.request_uri");
  String query = (String)request.getAttribute("javax.servlet.forward.query_string");
  if (uri == null) { uri = request.getRequestURI(); query = request.getQueryString(); }
  response.sendRedirect(secureSiteMgr.getBaseSslUrl() + uri + (query == null ? "" : "?" + query));
%>
