<%-- view of geneticTestList (GeneticTestListAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Genetic test list</h1>
<ww:if test="gene != null"><h3>Gene</h3><p><ww:if test="gene instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(gene, null)"/>"><ww:property value="gene.name"/></a> <ww:property value="gene.accessionId"/></ww:if><ww:else><ww:property value="gene"/></ww:else></p></ww:if>
<ww:if test="geneColumn != null && geneColumn.size > 0"><h3>Gene column</h3><ul class="geneColumn"><ww:iterator value="geneColumn"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="tests != null && tests.size > 0"><h3>Tests</h3><ul class="tests"><ww:iterator value="tests"><li><ww:property/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
