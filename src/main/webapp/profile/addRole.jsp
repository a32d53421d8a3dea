<%-- view of addRole (AddRoleAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Add role</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Include defunct projects</th><td><ww:property value="includeDefunctProjects"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Order by</th><td><ww:property value="orderBy"/></td></tr>
  <tr><th>Owner</th><td><ww:property value="owner"/></td></tr>
  <tr><th>Project id</th><td><ww:property value="projectId"/></td></tr>
</table>
<ww:if test="emailFormats != null && emailFormats.size > 0"><h3>Email formats</h3><ul class="emailFormats"><ww:iterator value="emailFormats"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="privilegeIds != null && privilegeIds.size > 0"><h3>Privilege ids</h3><ul class="privilegeIds"><ww:iterator value="privilegeIds"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="profile != null"><h3>Profile</h3><p><ww:if test="profile instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(profile, null)"/>"><ww:property value="profile.name"/></a> <ww:property value="profile.accessionId"/></ww:if><ww:else><ww:property value="profile"/></ww:else></p></ww:if>
<ww:if test="profileData != null"><h3>Profile data</h3><p><ww:if test="profileData instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(profileData, null)"/>"><ww:property value="profileData.name"/></a> <ww:property value="profileData.accessionId"/></ww:if><ww:else><ww:property value="profileData"/></ww:else></p></ww:if>
<ww:if test="project != null"><h3>Project</h3><p><ww:if test="project instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(project, null)"/>"><ww:property value="project.name"/></a> <ww:property value="project.accessionId"/></ww:if><ww:else><ww:property value="project"/></ww:else></p></ww:if>
<ww:if test="projectPrivileges != null && projectPrivileges.size > 0"><h3>Project privileges</h3><ul class="projectPrivileges"><ww:iterator value="projectPrivileges"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="subscriptionStates != null && subscriptionStates.size > 0"><h3>Subscription states</h3><ul class="subscriptionStates"><ww:iterator value="subscriptionStates"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="usersWithSimilarLastNames != null && usersWithSimilarLastNames.size > 0"><h3>Users with similar last names</h3><ul class="usersWithSimilarLastNames"><ww:iterator value="usersWithSimilarLastNames"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
