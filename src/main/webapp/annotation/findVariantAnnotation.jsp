<%-- FindVariantAnnotationAction: which of the given PMIDs have variant annotations --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Find variant annotations by PMID</h1>
<form method="post" action="<%= request.getContextPath() %>/annotation/findVariantAnnotation.action">
  <p><label for="pmids">PMIDs (separated by commas, semicolons, spaces or lines)</label><br/>
  <textarea id="pmids" name="pmids" rows="6" cols="40"><ww:property value="pmids"/></textarea></p>
  <input type="submit" value="Find"/>
</form>
<ww:if test="!annotatedPmids.isEmpty()">
<h2>Annotated</h2>
<table class="list"><tr><th>PMID</th><th>Variant annotations</th><th>rsIDs</th><th>Drugs</th></tr>
<ww:iterator value="annotatedPmids.keySet()"><ww:set name="pmid" value="top"/>
  <tr><td><a href="<%= request.getContextPath() %>/pmid/<ww:property/>"><ww:property/></a></td>
    <td><ww:iterator value="annotatedPmids.get(#pmid)"><a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?variantAnnotationId=<ww:property/>"><ww:property/></a> </ww:iterator></td>
    <td><ww:iterator value="getRsids(#pmid)"><ww:property/> </ww:iterator></td>
    <td><ww:iterator value="getDrugs(#pmid)"><ww:property value="name"/> </ww:iterator></td></tr>
</ww:iterator></table>
</ww:if>
<ww:if test="!unannotatedPmids.isEmpty()">
<h2>Not annotated</h2>
<ul><ww:iterator value="unannotatedPmids"><li><a href="<%= request.getContextPath() %>/pmid/<ww:property/>"><ww:property/></a></li></ww:iterator></ul>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
