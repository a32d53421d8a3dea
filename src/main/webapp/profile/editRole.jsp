<%-- view of editRole (EditRoleAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Edit role</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Has tab xref</th><td><ww:property value="hasTabXref"/></td></tr>
  <tr><th>Has tab xrefs</th><td><ww:property value="hasTabXrefs"/></td></tr>
  <tr><th>Include defunct projects</th><td><ww:property value="includeDefunctProjects"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Obj type</th><td><ww:property value="objType"/></td></tr>
  <tr><th>Order by</th><td><ww:property value="orderBy"/></td></tr>
  <tr><th>Owner</th><td><ww:property value="owner"/></td></tr>
</table>
<ww:if test="model != null"><h3>Model</h3><p><ww:if test="model instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(model, null)"/>"><ww:property value="model.name"/></a> <ww:property value="model.accessionId"/></ww:if><ww:else><ww:property value="model"/></ww:else></p></ww:if>
<ww:if test="profile != null"><h3>Profile</h3><p><ww:if test="profile instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(profile, null)"/>"><ww:property value="profile.name"/></a> <ww:property value="profile.accessionId"/></ww:if><ww:else><ww:property value="profile"/></ww:else></p></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
