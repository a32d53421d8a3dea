<%-- view of viewPathway (ViewPathwayAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>View pathway</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Can edit</th><td><ww:property value="canEdit"/></td></tr>
  <tr><th>Date created</th><td><ww:property value="dateCreated"/></td></tr>
  <tr><th>Date last updated</th><td><ww:property value="dateLastUpdated"/></td></tr>
  <tr><th>First submission id</th><td><ww:property value="firstSubmissionId"/></td></tr>
  <tr><th>Has tab xrefs</th><td><ww:property value="hasTabXrefs"/></td></tr>
  <tr><th>Previous query</th><td><ww:property value="previousQuery"/></td></tr>
  <tr><th>Show related tab</th><td><ww:property value="showRelatedTab"/></td></tr>
</table>
<ww:if test="attachedSubmissionEvents != null && attachedSubmissionEvents.size > 0"><h3>Attached submission events</h3><ul class="attachedSubmissionEvents"><ww:iterator value="attachedSubmissionEvents"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="attachedSubmissions != null && attachedSubmissions.size > 0"><h3>Attached submissions</h3><ul class="attachedSubmissions"><ww:iterator value="attachedSubmissions"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="components != null && components.size > 0"><h3>Components</h3><ul class="components"><ww:iterator value="components"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="dataSources != null && dataSources.size > 0"><h3>Data sources</h3><ul class="dataSources"><ww:iterator value="dataSources"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="descriptions != null && descriptions.size > 0"><h3>Descriptions</h3><ul class="descriptions"><ww:iterator value="descriptions"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="pathway != null"><h3>Pathway</h3><p><ww:if test="pathway instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(pathway, null)"/>"><ww:property value="pathway.name"/></a> <ww:property value="pathway.accessionId"/></ww:if><ww:else><ww:property value="pathway"/></ww:else></p></ww:if>
<ww:if test="pggPublication != null"><h3>Pgg publication</h3><p><ww:if test="pggPublication instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(pggPublication, null)"/>"><ww:property value="pggPublication.name"/></a> <ww:property value="pggPublication.accessionId"/></ww:if><ww:else><ww:property value="pggPublication"/></ww:else></p></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
