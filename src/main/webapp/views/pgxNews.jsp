<%-- pharmacogenomics news from the outside feed (PgxNewsAction); an unreachable feed shows its error above --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Pharmacogenomics news</h1>
<ww:if test="entries.size == 0"><p>No news.</p></ww:if>
<ul class="pgxNews">
<ww:iterator value="entries">
  <li><a href="<ww:property value="link"/>"><ww:property value="title"/></a> <ww:property value="publishedDate"/></li>
</ww:iterator>
</ul>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
