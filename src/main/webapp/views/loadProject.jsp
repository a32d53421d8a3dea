<%-- view of loadProject (LoadProjectAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load project</h1>
<table class="properties">
  <tr><th>Id</th><td><ww:property value="id"/></td></tr>
  <tr><th>Nick</th><td><ww:property value="nick"/></td></tr>
</table>
<ww:if test="project != null"><h3>Project</h3><p><ww:if test="project instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(project, null)"/>"><ww:property value="project.name"/></a> <ww:property value="project.accessionId"/></ww:if><ww:else><ww:property value="project"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
