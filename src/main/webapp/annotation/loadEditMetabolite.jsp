<%-- edit page of a drug (EditMetaboliteAction.load, objId): type, name and components (EditDrug),
     approval to live (EditDrug.ajaxApproveDrug), metabolites (EditMetabolite); forms answer in the background --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object == null"><h1>Edit drug</h1><p class="errors">No drug with the id <ww:property value="objId"/>.</p></ww:if>
<ww:else>
<h1>Edit drug: <ww:property value="object.name"/></h1>
<p class="accessionId"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(object, null)"/>"><ww:property value="object.accessionId"/></a>
  | <a href="<%= request.getContextPath() %>/annotation/loadEditAltName.action?objId=<ww:property value="object.accessionId"/>">Names, cross-references, annotations</a></p>

<h2>Type and name</h2>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/editDrug.action" method="post">
  <input type="hidden" name="drugId" value="<ww:property value="object.accessionId"/>"/>
  Type <select name="type"><ww:iterator value="@org.dramevel.api.DrugType@values()"><option value="<ww:property value="shortName"/>"<ww:if test="object.type == top"> selected="selected"</ww:if>><ww:property value="displayName"/></option></ww:iterator></select>
  Name <input type="text" name="name" size="30" value="<ww:property value="object.name"/>"/>
  <input type="submit" value="Save"/>
</form>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxApproveDrugEditDrug.action" method="post">
  <input type="hidden" name="drugId" value="<ww:property value="object.accessionId"/>"/>
  <input type="submit" value="Approve drug to live"/>
</form>

<h2>Components</h2>
<ul><ww:iterator value="object.components"><li><ww:property value="name"/> (<ww:property value="accessionId"/>)</li></ww:iterator></ul>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxAddComponentEditDrug.action" method="post">
  <input type="hidden" name="drugId" value="<ww:property value="object.accessionId"/>"/>
  Component drug (name) <input type="text" name="componentId" size="20"/>
  <input type="submit" value="Add component"/>
  <input type="submit" value="Remove component" formaction="<%= request.getContextPath() %>/annotation/ajaxRemoveComponentEditDrug.action"/>
</form>

<h2>Metabolites</h2>
<ul><ww:iterator value="@org.dramevel.util.DrugUtils@getMetabolizations(hibernateSession, object, false)"><li><ww:property value="accessionId"/>: <ww:iterator value="controllers"><ww:property value="symbol"/> </ww:iterator>(<ww:property value="interactionType.term"/>) to <ww:property value="@org.dramevel.util.DrugUtils@getMetaboliteText(hibernateSession, top)"/></li></ww:iterator></ul>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxAddEditMetabolite.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  Enzyme (gene id) <input type="text" name="enzymeId" size="12"/> Phase <input type="text" name="phase" size="3" value="1"/>
  <input type="submit" value="Add metabolization"/>
</form>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxRemoveEditMetabolite.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/>
  Metabolization (control id) <input type="text" name="controlId" size="12"/> <input type="submit" value="Remove"/>
</form>
<%@ include file="/annotation/ajaxForms.jspf" %>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
