<%-- the search page; LoadObjectAction sends a request for an unknown object here --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Search</h1>
<form action="<%= request.getContextPath() %>/dbSearch.action" method="get">
  <input type="text" name="query" size="50" value="<%= request.getParameter("query") == null ? "" : StringEscapeUtils.escapeHtml(request.getParameter("query")) %>"/>
  <input type="submit" value="Search"/>
</form>
<h2>Other searches</h2>
<ul>
  <li><form action="<%= request.getContextPath() %>/clinPgxSearch.action" method="get">Clinical search: <input type="text" name="query"/> <input type="submit" value="Search"/></form></li>
  <li><form action="<%= request.getContextPath() %>/webSearch.action" method="get">Site web search: <input type="text" name="query"/> <input type="submit" value="Search"/></form></li>
  <li><form action="<%= request.getContextPath() %>/loadVariant.action" method="get">Variant (rsID or chromosome:position): <input type="text" name="id"/> <input type="submit" value="Go"/></form></li>
</ul>
<h2>Browse</h2>
<ul class="browse">
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=genes">Genes</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=drugs">Drugs</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=diseases">Diseases</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=pathways">Pathways</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=lit">Literature</a></li>
</ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
