<%-- leaving the site: links to outside pages go through /redirect.jsp?p=<url> --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String target = request.getParameter("p");
   if (target != null && (target.startsWith("http://") || target.startsWith("https://") || target.startsWith("ftp://"))) { %>
<h1>Leaving DrameVel</h1>
<p>You are going to <a href="<%= StringEscapeUtils.escapeHtml(target) %>"><%= StringEscapeUtils.escapeHtml(target) %></a>.</p>
<meta http-equiv="refresh" content="2;url=<%= StringEscapeUtils.escapeHtml(target) %>"/>
<% } else { %>
<h1>No link</h1>
<p>There is no outside page to go to.</p>
<% } %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
