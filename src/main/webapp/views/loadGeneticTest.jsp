<%-- view of loadGeneticTest (LoadGeneticTestAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load genetic test</h1>
<ww:if test="geneticTest != null"><h3>Genetic test</h3><p><ww:if test="geneticTest instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(geneticTest, null)"/>"><ww:property value="geneticTest.name"/></a> <ww:property value="geneticTest.accessionId"/></ww:if><ww:else><ww:property value="geneticTest"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
