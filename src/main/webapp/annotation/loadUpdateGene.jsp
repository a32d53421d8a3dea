<%-- edit page of a gene (UpdateGeneAction.load / execute / flipIsAnnotatedFlag, objId): the annotated
     flag and the links to the other editing pages of the gene --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object == null"><h1>Edit gene</h1><p class="errors">No gene with the id <ww:property value="objId"/>.</p></ww:if>
<ww:else>
<h1>Edit gene <ww:property value="object.symbol"/></h1>
<table class="properties">
  <tr><th>Gene</th><td><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(object, null)"/>"><ww:property value="object.accessionId"/></a> <ww:property value="object.name"/></td></tr>
  <tr><th>Annotated</th><td class="isAnnotated"><ww:property value="object.annotated"/>
    <form action="<%= request.getContextPath() %>/annotation/flipIsAnnotatedFlagUpdateGene.action" method="post" style="display:inline">
      <input type="hidden" name="objId" value="<ww:property value="object.accessionId"/>"/><input type="submit" value="Switch"/></form></td></tr>
  <tr><th>Position</th><td><ww:property value="object.chromosome.name"/>: <ww:property value="object.gpStartPosition"/>-<ww:property value="object.gpStopPosition"/>
    <a href="<%= request.getContextPath() %>/annotation/loadUpdateGeneGpPositions.action?objId=<ww:property value="object.accessionId"/>">Change</a></td></tr>
</table>
<ul>
  <li><a href="<%= request.getContextPath() %>/annotation/loadEditAltName.action?objId=<ww:property value="object.accessionId"/>">Names, cross-references, annotations</a></li>
  <li><a href="<%= request.getContextPath() %>/annotation/loadLinkOntologyTerm.action?objId=<ww:property value="object.accessionId"/>">Ontology terms</a></li>
</ul>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
