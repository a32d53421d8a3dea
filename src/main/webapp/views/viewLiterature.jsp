<%-- view of viewLiterature (ViewLiteratureAction.execute), /pmid/.. and /litid/..: the paper, the
     objects it discusses and the annotations citing it --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="literature != null">
<h1><ww:property value="literature.title" escape="true"/></h1>
<table class="properties">
  <ww:if test="literature.authors != null && !literature.authors.isEmpty()"><tr><th>Authors</th><td><ww:iterator value="literature.authors" status="authorStatus"><ww:property escape="true"/><ww:if test="!#authorStatus.last">, </ww:if></ww:iterator></td></tr></ww:if>
  <tr><th>Journal</th><td><ww:property value="literature.journal" escape="true"/><ww:if test="literature.volume != null"> <ww:property value="literature.volume" escape="true"/></ww:if><ww:if test="literature.page != null">:<ww:property value="literature.page" escape="true"/></ww:if></td></tr>
  <tr><th>Year</th><td><ww:property value="literature.year"/></td></tr>
  <ww:if test="pmid != null"><tr><th>PubMed</th><td><a href="/redirect.jsp?p=<ww:property value="@java.net.URLEncoder@encode(@org.dramevel.util.CrossReferenceUtils@getUrl(@org.dramevel.model.CrossReferenceResource@PUBMED, pmid), 'UTF-8')"/>"><ww:property value="pmid" escape="true"/></a></td></tr></ww:if>
  <tr><th>Literature id</th><td><ww:property value="literature.id"/></td></tr>
  <ww:if test="literature.curationState != null"><tr><th>Curation</th><td><ww:property value="literature.curationState.displayName"/></td></tr></ww:if>
</table>
<h3>Abstract</h3>
<ww:set name="abstractShown" value="false"/>
<ww:iterator value="literature.sentences"><ww:if test="location.shortName == 'abstract'"><ww:set name="abstractShown" value="true"/>
<ww:set name="markedText" value="text" scope="page"/><span class="sentence"><%@ include file="/WEB-INF/jsp/markedText.jspf" %></span>
</ww:if></ww:iterator>
<ww:if test="!#abstractShown"><p><ww:property value="literature.abstract" escape="true"/></p></ww:if>
<ww:if test="fullTextAvailable"><h3>Full text</h3>
<ww:iterator value="fullTextSentences"><ww:set name="markedText" value="top" scope="page"/><span class="sentence"><%@ include file="/WEB-INF/jsp/markedText.jspf" %></span>
</ww:iterator></ww:if>
<ww:if test="literatureAnnotation != null && !literatureAnnotation.relatedObjects.isEmpty()">
<h3>Discussed in this paper</h3>
<ul class="relatedObjects"><ww:iterator value="literatureAnnotation.relatedObjects"><li><ww:property value="objectType.displayName"/>: <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul>
</ww:if>
<ww:if test="hasVariantAnnotations">
<h3>Variant annotations citing this paper</h3>
<table class="list">
  <tr><th>Variant</th><th>Genotype</th><th>Annotation</th></tr>
  <ww:iterator value="variantAnnotations"><tr><td><ww:if test="location != null"><ww:push value="location"><%@ include file="/WEB-INF/jsp/variantLink.jspf" %></ww:push></ww:if></td><td><ww:property value="alleleGenotype" escape="true"/></td><td><ww:property value="sentence" escape="true"/><ww:if test="description != null"> <ww:property value="description" escape="true"/></ww:if></td></tr></ww:iterator>
</table>
</ww:if>
<ww:if test="hasVariantPhenotypes">
<h3>Variant phenotypes citing this paper</h3>
<ul class="variantPhenotypes"><ww:iterator value="variantPhenotypes"><li><ww:property value="name" escape="true"/><ww:iterator value="relatedDiseases"> <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></ww:iterator></li></ww:iterator></ul>
</ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
