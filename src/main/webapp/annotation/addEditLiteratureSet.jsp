<%-- view of addEditLiteratureSet (EditLiteratureSetAction.add) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Add edit literature set</h1>
<table class="properties">
  <tr><th>Literature set id</th><td><ww:property value="literatureSetId"/></td></tr>
  <tr><th>Pmid</th><td><ww:property value="pmid"/></td></tr>
</table>
<ww:if test="litSet != null"><h3>Lit set</h3><p><ww:if test="litSet instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(litSet, null)"/>"><ww:property value="litSet.name"/></a> <ww:property value="litSet.accessionId"/></ww:if><ww:else><ww:property value="litSet"/></ww:else></p></ww:if>
<ww:if test="literature != null"><h3>Literature</h3><p><ww:if test="literature instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(literature, null)"/>"><ww:property value="literature.name"/></a> <ww:property value="literature.accessionId"/></ww:if><ww:else><ww:property value="literature"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
