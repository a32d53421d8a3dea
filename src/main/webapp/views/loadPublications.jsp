<%-- view of loadPublications (LoadPublicationsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load publications</h1>
<table class="properties">
  <tr><th>Can add publication</th><td><ww:property value="canAddPublication"/></td></tr>
  <tr><th>Name</th><td><ww:property value="name"/></td></tr>
  <tr><th>Nickname</th><td><ww:property value="nickname"/></td></tr>
</table>
<ww:if test="literature != null && literature.size > 0"><h3>Literature</h3><ul class="literature"><ww:iterator value="literature"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="project != null"><h3>Project</h3><p><ww:if test="project instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(project, null)"/>"><ww:property value="project.name"/></a> <ww:property value="project.accessionId"/></ww:if><ww:else><ww:property value="project"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
