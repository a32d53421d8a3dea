<%-- view of geneticTestList (GeneticTestListAction.execute): each genetic test with its genes and related drugs --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Genetic tests</h1>
<ww:if test="geneColumn == null || geneColumn.isEmpty()"><p>No genetic tests.</p></ww:if>
<ww:else>
<table class="list">
  <tr><th>Test</th><th>Genes</th><th>Related drugs</th></tr>
  <ww:iterator value="geneColumn.keySet()"><tr>
    <td><ww:if test="crossReference != null"><ww:set name="testUrl" value="@org.dramevel.util.CrossReferenceUtils@getUrl(crossReference)"/><ww:if test="#testUrl != null && #testUrl.length() > 0"><a href="/redirect.jsp?p=<ww:property value="@java.net.URLEncoder@encode(#testUrl, 'UTF-8')"/>"><ww:property value="crossReference.name" escape="true"/></a></ww:if><ww:else><ww:property value="crossReference.name" escape="true"/></ww:else><ww:if test="crossReference.description != null"><br/><ww:property value="crossReference.description" escape="true"/></ww:if></ww:if><ww:else>Test <ww:property value="id"/></ww:else></td>
    <td><ww:iterator value="geneColumn.get(top)" status="geneStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="symbol" escape="true"/></a><ww:if test="!#geneStatus.last">, </ww:if></ww:iterator></td>
    <td><ww:iterator value="tests.get(top)" status="drugStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#drugStatus.last">, </ww:if></ww:iterator></td>
  </tr></ww:iterator>
</table>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
