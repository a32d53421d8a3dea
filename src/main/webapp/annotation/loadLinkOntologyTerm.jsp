<%-- ontology terms of an object (LinkOntologyTermAction.load, objId): link a term by resource and id
     (a SNOMED CT or UMLS term not yet stored is taken from the dictionary), unlink; the terms of a
     resource can be listed and edited (EditOntologyTerm) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object == null"><h1>Ontology terms</h1><p class="errors">No object with the id <ww:property value="objId"/>.</p></ww:if>
<ww:else>
<h1>Ontology terms of <ww:property value="object.name"/></h1>
<p class="accessionId"><a href="<%= request.getContextPath() %>/annotation/loadEditAltName.action?objId=<ww:property value="object.accessionId"/>"><ww:property value="object.accessionId"/></a></p>
<table class="list">
  <tr><th>Resource</th><th>Ontology id</th><th>Term</th><th></th></tr>
  <ww:iterator value="object.ontologyTerms">
  <tr><td><ww:property value="resource.displayName"/></td><td><ww:property value="ontologyId"/></td><td><ww:property value="term"/></td>
    <td><form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxRemoveLinkOntologyTerm.action" method="post">
      <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
      <input type="hidden" name="ontTermId" value="<ww:property value="id"/>"/><input type="submit" value="Unlink"/></form></td></tr>
  </ww:iterator>
</table>
<form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxAddTermLinkOntologyTerm.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  Resource <select name="resource"><ww:iterator value="@org.dramevel.api.OntologyResource@values()"><option value="<ww:property value="shortName"/>"><ww:property value="displayName"/></option></ww:iterator></select>
  Id <input type="text" name="resourceId" size="15"/> <input type="submit" value="Link term"/>
</form>

<h2>Terms of a resource</h2>
<form class="ajax" data-answer="terms" action="<%= request.getContextPath() %>/annotation/ajaxListTermsEditOntologyTerm.action" method="post">
  <select name="resource"><ww:iterator value="@org.dramevel.api.OntologyResource@values()"><option value="<ww:property value="shortName"/>"><ww:property value="displayName"/></option></ww:iterator></select>
  <input type="submit" value="List terms"/>
</form>
<div id="terms"></div>
<%@ include file="/annotation/ajaxForms.jspf" %>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
