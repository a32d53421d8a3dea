<%-- the requests in flight that the denial-of-service filter counts (DenialOfServiceAdminAction), with a clear button per page --%>
<%@ page import="java.util.Map, java.util.TreeMap" %>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Requests in flight</h1>
<%
  String[][] dosMaps = {{"dosPageRequests", "Pages"}, {"dosClientRequests", "Clients"}, {"dosSpiderRequests", "Robots"}};
  for (String[] dosMap : dosMaps) {
    Map<?, ?> counts = (Map<?, ?>)application.getAttribute(dosMap[0]);
    Map<Object, Object> copy = new TreeMap<Object, Object>();
    if (counts != null) {
      synchronized (counts) {
        copy.putAll(counts);
      }
    }
%>
<h3><%= dosMap[1] %></h3>
<% if (counts == null) { %><p>Not counted.</p><% } else if (copy.isEmpty()) { %><p>None.</p><% } else { %>
<table class="list" id="<%= dosMap[0] %>">
<% for (Map.Entry<Object, Object> entry : copy.entrySet()) { %>
  <tr><td><%= StringEscapeUtils.escapeHtml(String.valueOf(entry.getKey())) %></td><td><%= entry.getValue() %></td>
    <td><% if ("dosPageRequests".equals(dosMap[0])) { %><form action="<%= request.getContextPath() %>/admin/clearDenialOfServiceAdmin.action" method="post">
      <input type="hidden" name="pageRequest" value="<%= StringEscapeUtils.escapeHtml(String.valueOf(entry.getKey())) %>"/><input type="submit" value="Clear"/></form><% } %></td></tr>
<% } %>
</table>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
