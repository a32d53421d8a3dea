<%-- view of removeAddRemoveProject (AddRemoveProjectAction.remove) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Remove add remove project</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Include defunct projects</th><td><ww:property value="includeDefunctProjects"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Order by</th><td><ww:property value="orderBy"/></td></tr>
  <tr><th>Project id</th><td><ww:property value="projectId"/></td></tr>
</table>
<ww:if test="addableProjects != null && addableProjects.size > 0"><h3>Addable projects</h3><ul class="addableProjects"><ww:iterator value="addableProjects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
