<%-- An error occurred --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>An error occurred</h1>
<% Object rootEx = request.getAttribute("javax.servlet.error.exception"); if (rootEx != null) { %><p>The request could not be handled: <%= StringEscapeUtils.escapeHtml(String.valueOf(((Throwable)rootEx).getMessage())) %></p><% } else { %><p>The request could not be handled.</p><% } %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
