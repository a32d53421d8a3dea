<%-- view of clinPgxSearch (ClinPgxSearchAction.execute): the hits of the clinical index, each linked to
     the page of the object its id names: a dosing guideline or drug label to its drug (/drug/PA..), a
     clinical annotation to its variant (/rsid/rs.., /variant/<chr>:<pos>) or haplotype, a genetic test to its page --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Clinical search</h1>
<form action="/clinPgxSearch.action" method="get">
  <input type="text" name="query" size="40" value="<ww:property value="query" escape="true"/>"/> <input type="submit" value="Search"/>
</form>
<ww:if test="query != null">
<ww:if test="results == null || results.isEmpty()"><p>No results for <em><ww:property value="query" escape="true"/></em>.</p></ww:if>
<ww:else>
<p>Results <ww:property value="startIndex + 1"/>-<ww:property value="stopIndex"/> of <ww:property value="total"/> for <em><ww:property value="query" escape="true"/></em>.</p>
<table class="list">
  <tr><th>Type</th><th>Result</th><ww:if test="showScore"><th>Score</th></ww:if></tr>
  <ww:iterator value="results"><tr>
    <td><ww:property value="objectType.displayName"/></td>
    <td><ww:if test="accessionId.startsWith('rs')"><a href="/rsid/<ww:property value="accessionId"/>"><ww:property value="name" escape="true"/></a></ww:if>
      <ww:elseif test="objectType.shortName == 'ClinicalAnnotation' && accessionId.startsWith('chr')"><a href="/variant/<ww:property value="accessionId.split(' ')[0]"/>"><ww:property value="name" escape="true"/></a></ww:elseif>
      <ww:elseif test="objectType.shortName == 'ClinicalAnnotation' && accessionId.startsWith('PA')"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(accessionId.split(',')[0], @org.dramevel.model.ObjectType@HAPLOTYPE, null)"/>"><ww:property value="name" escape="true"/></a></ww:elseif>
      <ww:elseif test="accessionId.startsWith('PA')"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(accessionId, @org.dramevel.model.ObjectType@DRUG, null)"/>"><ww:property value="name" escape="true"/></a></ww:elseif>
      <ww:elseif test="objectType.shortName == 'GeneticTest'"><a href="/loadGeneticTest.action?id=<ww:property value="accessionId"/>"><ww:property value="name" escape="true"/></a></ww:elseif>
      <ww:else><ww:property value="name" escape="true"/></ww:else></td>
    <ww:if test="[1].showScore"><td><ww:property value="score"/></td></ww:if>
  </tr></ww:iterator>
</table>
<ww:set name="searchArgs" value="'query=' + @java.net.URLEncoder@encode(query, 'UTF-8') + '&showScore=' + showScore + '&resultsPerPage=' + resultsPerPage"/>
<p><ww:if test="hasPrevious()"><a href="/clinPgxSearch.action?<ww:property value="#searchArgs" escape="true"/>&amp;startIndex=<ww:property value="previousIndex"/>">Previous</a></ww:if>
  <ww:if test="hasNext()"><a href="/clinPgxSearch.action?<ww:property value="#searchArgs" escape="true"/>&amp;startIndex=<ww:property value="stopIndex"/>">Next</a></ww:if></p>
</ww:else>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
