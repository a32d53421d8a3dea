<%-- fragment: the terms of one ontology resource, with a form to edit or add a term and to remove one
     (EditOntologyTermAction.ajaxListTerms, also the answer of ajaxEditTerm) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<table class="list ontologyTerms">
  <tr><th>Id</th><th>Ontology id</th><th>Term</th><th>Description</th></tr>
  <ww:iterator value="terms">
  <tr><td><ww:property value="id"/></td><td><ww:property value="ontologyId"/></td><td><ww:property value="term"/></td><td><ww:property value="description"/></td></tr>
  </ww:iterator>
</table>
<form class="ajax" data-answer="terms" action="<%= request.getContextPath() %>/annotation/ajaxEditTermEditOntologyTerm.action" method="post">
  <input type="hidden" name="resource" value="<%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("resource")) %>"/>
  Term id (empty for a new term) <input type="text" name="ontologyTermId" size="8"/>
  Term <input type="text" name="term" size="25"/> Description <input type="text" name="description" size="40"/>
  <input type="submit" value="Save term"/>
  <input type="submit" value="Remove term" formaction="<%= request.getContextPath() %>/annotation/ajaxRemoveTermEditOntologyTerm.action"/>
  <input type="submit" value="Load term" formaction="<%= request.getContextPath() %>/annotation/ajaxLoadTermEditOntologyTerm.action"/>
</form>
