<%-- view of activeEditProject (EditProjectAction.active) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Active edit project</h1>
<table class="properties">
  <tr><th>Active</th><td><ww:property value="active"/></td></tr>
  <tr><th>Consortium</th><td><ww:property value="consortium"/></td></tr>
  <tr><th>Grant id</th><td><ww:property value="grantId"/></td></tr>
  <tr><th>Host</th><td><ww:property value="host"/></td></tr>
  <tr><th>Host url</th><td><ww:property value="hostUrl"/></td></tr>
  <tr><th>Id</th><td><ww:property value="id"/></td></tr>
  <tr><th>Name</th><td><ww:property value="name"/></td></tr>
  <tr><th>Nhlbi member</th><td><ww:property value="nhlbiMember"/></td></tr>
  <tr><th>Nickname</th><td><ww:property value="nickname"/></td></tr>
  <tr><th>Path</th><td><ww:property value="path"/></td></tr>
  <tr><th>Pgrn affiliate</th><td><ww:property value="pgrnAffiliate"/></td></tr>
  <tr><th>Pgrn alumni</th><td><ww:property value="pgrnAlumni"/></td></tr>
  <tr><th>Pgrn member</th><td><ww:property value="pgrnMember"/></td></tr>
  <tr><th>Pi id</th><td><ww:property value="piId"/></td></tr>
  <tr><th>Url</th><td><ww:property value="url"/></td></tr>
</table>
<ww:if test="inactiveProjects != null && inactiveProjects.size > 0"><h3>Inactive projects</h3><ul class="inactiveProjects"><ww:iterator value="inactiveProjects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
