<%-- home page --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>DrameVel</h1>
<p>A knowledge base of genes, drugs, diseases, variants, pathways and the literature that links them.</p>
<form action="<%= request.getContextPath() %>/dbSearch.action" method="get">
  <input type="text" name="query" size="50"/> <input type="submit" value="Search"/>
</form>
<h2>Browse</h2>
<ul class="browse">
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=genes">Genes</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=drugs">Drugs</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=diseases">Diseases</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=pathways">Pathways</a></li>
  <li><a href="<%= request.getContextPath() %>/browse.action?browseKey=haplotypes">Haplotypes</a></li>
  <li><a href="<%= request.getContextPath() %>/browseLiterature.action">Literature</a></li>
  <li><a href="<%= request.getContextPath() %>/clinicalAnnotationList.action">Clinical annotations</a></li>
  <li><a href="<%= request.getContextPath() %>/ontologyBrowser.action">Ontology browser</a></li>
</ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
