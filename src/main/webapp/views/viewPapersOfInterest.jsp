<%-- the papers of interest shown on a date (ViewPapersOfInterestAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="!compactDisplay"><h1>Papers of interest</h1></ww:if>
<ul class="papersOfInterest">
<ww:iterator value="papersOfInterest">
  <li><a href="<%= request.getContextPath() %>/pmid/<ww:property value="pmid"/>"><ww:property value="title"/></a></li>
</ww:iterator>
</ul>
<p><a href="<%= request.getContextPath() %>/loadPapersOfInterest.action">All papers of interest</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
