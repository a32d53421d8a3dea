<%-- view of loadGeneticTest (LoadGeneticTestAction.execute): the genetic test's name, its cross-reference and
     what each of its links assays --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="geneticTest != null">
<h1><ww:property value="geneticTest.name" escape="true"/></h1>
<ww:if test="geneticTest.crossReference != null"><ww:push value="geneticTest.crossReference"><p><ww:property value="resource.displayName"/>: <%@ include file="/WEB-INF/jsp/crossReference.jspf" %></p></ww:push></ww:if>
<ww:if test="!geneticTest.links.isEmpty()">
<table class="list">
  <tr><th>Gene</th><th>Variants and haplotypes assayed</th><th>Drugs</th></tr>
  <ww:iterator value="geneticTest.links"><tr>
    <%@ include file="/WEB-INF/jsp/geneticTestLink.jspf" %>
  </tr></ww:iterator>
</table>
</ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
