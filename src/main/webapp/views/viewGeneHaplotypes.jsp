<%-- view of viewGeneHaplotypes (ViewGeneHaploytpes.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>View gene haplotypes</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Can edit</th><td><ww:property value="canEdit"/></td></tr>
  <tr><th>First submission id</th><td><ww:property value="firstSubmissionId"/></td></tr>
  <tr><th>Previous query</th><td><ww:property value="previousQuery"/></td></tr>
</table>
<ww:if test="cells != null && cells.size > 0"><h3>Cells</h3><ul class="cells"><ww:iterator value="cells"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="columns != null && columns.size > 0"><h3>Columns</h3><ul class="columns"><ww:iterator value="columns"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="rows != null && rows.size > 0"><h3>Rows</h3><ul class="rows"><ww:iterator value="rows"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="tagSnps != null && tagSnps.size > 0"><h3>Tag snps</h3><ul class="tagSnps"><ww:iterator value="tagSnps"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
