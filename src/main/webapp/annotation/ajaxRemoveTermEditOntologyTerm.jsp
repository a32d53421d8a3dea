<%-- view of ajaxRemoveTermEditOntologyTerm (EditOntologyTermAction.ajaxRemoveTerm) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove term edit ontology term</h1>
<table class="properties">
  <tr><th>Description</th><td><ww:property value="description"/></td></tr>
  <tr><th>Ontology term id</th><td><ww:property value="ontologyTermId"/></td></tr>
  <tr><th>Term</th><td><ww:property value="term"/></td></tr>
</table>
<ww:if test="terms != null && terms.size > 0"><h3>Terms</h3><ul class="terms"><ww:iterator value="terms"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
