<%-- view of browseByProject (BrowseByProject.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Browse by project</h1>
<table class="properties">
  <tr><th>Filter on live</th><td><ww:property value="filterOnLive"/></td></tr>
</table>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
