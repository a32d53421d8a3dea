<%-- edit page of a variant's names (EditVariantNameAction.load, objId = id of its resource links,
     objCls=VariantResourceLinks): add and remove names; forms answer in the background --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object == null"><h1>Edit variant names</h1><p class="errors">No variant with the id <ww:property value="objId"/>.</p></ww:if>
<ww:else>
<h1>Edit names of <ww:property value="object.dbSnpId"/></h1>
<p><a href="<%= request.getContextPath() %>/rsid/<ww:property value="object.dbSnpId"/>">Variant page</a></p>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxAddEditVariantName.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.id"/>"/>
  <input type="hidden" name="objCls" value="VariantResourceLinks"/>
  Name <input type="text" name="name" size="30"/> Notes <input type="text" name="notes" size="40"/>
  <input type="submit" value="Add name"/>
</form>
<form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxRemoveEditVariantName.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.id"/>"/>
  <input type="hidden" name="objCls" value="VariantResourceLinks"/>
  Name id <input type="text" name="variantNameId" size="8"/> <input type="submit" value="Remove name"/>
</form>
<%@ include file="/annotation/ajaxForms.jspf" %>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
