<%-- papers of interest by week (LoadPapersOfInterestAction; isArchived=true for past weeks) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Papers of interest<ww:if test="isArchived"> (archive)</ww:if></h1>
<ww:if test="papersOfInterest.size == 0"><p>No papers.</p></ww:if>
<ww:iterator value="papersOfInterest">
<h3>Week of <ww:property value="dateFormat.format(key)"/></h3>
<ul class="papersOfInterest">
<ww:iterator value="value">
  <li><a href="<%= request.getContextPath() %>/pmid/<ww:property value="pmid"/>"><ww:property value="title"/></a>
      (PMID <ww:property value="pmid"/><ww:if test="literatureMap[pmid] != null">, <ww:property value="literatureMap[pmid].journal"/></ww:if>)</li>
</ww:iterator>
</ul>
</ww:iterator>
<p><ww:if test="isArchived"><a href="<%= request.getContextPath() %>/loadPapersOfInterest.action">Current papers</a></ww:if>
   <ww:else><a href="<%= request.getContextPath() %>/loadPapersOfInterest.action?isArchived=true">Archive</a></ww:else></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
