<%-- an Excel sheet (.xls, .xlsx) turned into wiki markup and HTML (ConvertExcelToWiki) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Excel to wiki</h1>
<% if ("POST".equals(request.getMethod())) { %>
<ww:if test="fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul></ww:if>
<% } %>
<form action="<%= request.getContextPath() %>/dev/convertExcelToWiki.action" method="post" enctype="multipart/form-data">
  <input type="file" name="dataFile"/> <input type="submit" value="Convert"/>
</form>
<% if (request.getAttribute("wikiText") != null) { %>
<h3>Wiki markup</h3>
<textarea id="wikiText" rows="15" cols="100"><%= StringEscapeUtils.escapeHtml((String)request.getAttribute("wikiText")) %></textarea>
<h3>As HTML</h3>
<div id="htmlText"><%= request.getAttribute("htmlText") %></div>
<% } %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
