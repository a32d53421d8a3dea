<%-- view of viewChromosome (ViewChromosomeAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>View chromosome</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Can edit</th><td><ww:property value="canEdit"/></td></tr>
  <tr><th>First submission id</th><td><ww:property value="firstSubmissionId"/></td></tr>
  <tr><th>Number of genes</th><td><ww:property value="numberOfGenes"/></td></tr>
  <tr><th>Previous query</th><td><ww:property value="previousQuery"/></td></tr>
</table>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
