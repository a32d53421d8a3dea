<%-- edit page of an object's details (EditAltNameAction.load, objId): alternate names (EditAltName),
     cross-references (EditCrossReference), descriptive and link annotations (EditDataAnnotation,
     EditLinkAnnotation); every form answers in the background (ajaxForms.jspf) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object == null"><h1>Edit object</h1><p class="errors">No object with the id <ww:property value="objId"/>.</p></ww:if>
<ww:else>
<h1>Edit <ww:property value="object.objectType.displayName"/>: <ww:property value="object.name"/></h1>
<p class="accessionId"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(object, null)"/>"><ww:property value="object.accessionId"/></a>
  | <a href="<%= request.getContextPath() %>/annotation/loadLinkOntologyTerm.action?objId=<ww:property value="object.accessionId"/>">Ontology terms</a>
  <ww:if test="object.objectType.shortName == 'Gene'">| <a href="<%= request.getContextPath() %>/annotation/loadUpdateGene.action?objId=<ww:property value="object.accessionId"/>">Gene flags and positions</a></ww:if>
  <ww:if test="object.objectType.shortName == 'Drug'">| <a href="<%= request.getContextPath() %>/annotation/loadEditMetabolite.action?objId=<ww:property value="object.accessionId"/>">Drug type, components, metabolites</a></ww:if>
</p>

<h2>Alternate names</h2>
<ww:if test="object.alternateNames != null">
<table class="list">
  <tr><th>Name</th><th>Type</th><th>Source</th><th></th></tr>
  <ww:iterator value="object.alternateNames"><ww:if test="valid">
  <tr><td><ww:property value="name"/></td><td><ww:property value="type.displayName"/></td><td><ww:property value="source.displayName"/></td>
    <td><form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxRemoveEditAltName.action" method="post">
      <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
      <input type="hidden" name="altNameId" value="<ww:property value="id"/>"/><input type="submit" value="Remove"/></form></td></tr>
  </ww:if></ww:iterator>
</table>
</ww:if>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxEditEditAltName.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  Name <input type="text" name="altName" size="30"/>
  Type <select name="nameType"><ww:iterator value="@org.dramevel.api.AlternateNameType@values()"><option value="<ww:property value="shortName"/>"><ww:property value="displayName"/></option></ww:iterator></select>
  Source <select name="source"><ww:iterator value="@org.dramevel.api.DataSource@values()"><option value="<ww:property value="shortName"/>"<ww:if test="shortName == 'DrameVel'"> selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator></select>
  <input type="submit" value="Add name"/>
</form>

<ww:if test="object instanceof org.dramevel.model.CrossReferencesAware">
<h2>Cross-references</h2>
<table class="list">
  <tr><th>Resource</th><th>Id</th><th>Name</th><th></th></tr>
  <ww:iterator value="object.crossReferences">
  <tr><td><ww:property value="resource.displayName"/></td><td><ww:property value="resourceId"/></td><td><ww:property value="name"/></td>
    <td><form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxRemoveEditCrossReference.action" method="post">
      <input type="hidden" name="objCls" value="<ww:property value="object.objectType.shortName"/>"/>
      <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
      <input type="hidden" name="xrefId" value="<ww:property value="id"/>"/><input type="submit" value="Remove"/></form></td></tr>
  </ww:iterator>
</table>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxAddEditCrossReference.action" method="post">
  <input type="hidden" name="objCls" value="<ww:property value="object.objectType.shortName"/>"/>
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  Resource <select name="resource"><ww:iterator value="@org.dramevel.model.CrossReferenceResource@values()"><option value="<ww:property value="shortName"/>"><ww:property value="displayName"/></option></ww:iterator></select>
  Id <input type="text" name="resourceId" size="15"/> Name <input type="text" name="name" size="20"/>
  <input type="submit" value="Add cross-reference"/>
</form>
</ww:if>

<h2>Descriptive annotations</h2>
<form id="dataAnnotationSave" class="ajax" data-answer="dataAnnotations" action="<%= request.getContextPath() %>/annotation/ajaxEditEditDataAnnotation.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  <input type="hidden" name="annotationId" disabled="disabled"/>
  Type <select name="type"><ww:iterator value="@org.dramevel.api.annotation.DataAnnotationType@values()"><option value="<ww:property value="shortName"/>"><ww:property value="displayName"/></option></ww:iterator></select>
  Source <select name="source"><ww:iterator value="@org.dramevel.api.DataSource@values()"><option value="<ww:property value="shortName"/>" data-id="<ww:property value="id"/>"<ww:if test="shortName == 'DrameVel'"> selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator></select>
  <label><input type="checkbox" name="approve" value="true"/> approve to live</label><br/>
  <textarea name="text" rows="4" cols="80"></textarea><br/>
  <input type="submit" value="Save annotation"/>
</form>
<div id="dataAnnotations"></div>
<form id="dataAnnotationLoad" class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxLoadEditDataAnnotation.action" method="post">
  Annotation id <input type="text" name="annotationId" size="8"/> <input type="submit" value="Load"/>
  <input type="submit" value="Remove" formaction="<%= request.getContextPath() %>/annotation/ajaxRemoveEditDataAnnotation.action"/>
</form>
<script>
// "Load" puts the stored annotation into the save form, which then posts its id and so changes it
document.getElementById('dataAnnotationLoad').addEventListener('answered', function(ev) {
  if (ev.detail.status >= 400 || (ev.detail.submitter && ev.detail.submitter.hasAttribute('formaction'))) {
    return;
  }
  var ann = JSON.parse(ev.detail.text), form = document.getElementById('dataAnnotationSave');
  form.annotationId.value = ann.id;
  form.annotationId.disabled = false;
  form.type.value = ann.type;
  form.querySelector('option[data-id="' + ann.source + '"]').selected = true;
  form.text.value = ann.text;
});
</script>

<h2>Link annotations</h2>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxAddEditLinkAnnotation.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  Type <select name="type"><ww:iterator value="@org.dramevel.api.annotation.LinkAnnotationType@values()"><option value="<ww:property value="shortName"/>"><ww:property value="displayName"/></option></ww:iterator></select>
  Linked object (name) <input type="text" name="linkedId" size="20"/>
  Source <select name="source"><ww:iterator value="@org.dramevel.api.DataSource@values()"><option value="<ww:property value="shortName"/>"<ww:if test="shortName == 'DrameVel'"> selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator></select>
  <label><input type="checkbox" name="approve" value="true"/> approve to live</label><br/>
  <textarea name="text" rows="2" cols="80"></textarea><br/>
  <input type="submit" value="Add link"/>
</form>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxRemoveEditLinkAnnotation.action" method="post">
  Link annotation id <input type="text" name="annotationId" size="8"/>
  <label><input type="checkbox" name="approve" value="true"/> also in live</label> <input type="submit" value="Remove"/>
</form>
<%@ include file="/annotation/ajaxForms.jspf" %>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
