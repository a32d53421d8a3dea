<%-- view of viewVipAnnotation (ViewVipAnnotationAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>View vip annotation</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Can edit</th><td><ww:property value="canEdit"/></td></tr>
  <tr><th>First submission id</th><td><ww:property value="firstSubmissionId"/></td></tr>
  <tr><th>Gene id</th><td><ww:property value="geneId"/></td></tr>
  <tr><th>Previous query</th><td><ww:property value="previousQuery"/></td></tr>
</table>
<ww:if test="chemAnnotations != null && chemAnnotations.size > 0"><h3>Chem annotations</h3><ul class="chemAnnotations"><ww:iterator value="chemAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="drugAnnotations != null && drugAnnotations.size > 0"><h3>Drug annotations</h3><ul class="drugAnnotations"><ww:iterator value="drugAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="linkAnnotations != null && linkAnnotations.size > 0"><h3>Link annotations</h3><ul class="linkAnnotations"><ww:iterator value="linkAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="pggPub != null"><h3>Pgg pub</h3><p><ww:if test="pggPub instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(pggPub, null)"/>"><ww:property value="pggPub.name"/></a> <ww:property value="pggPub.accessionId"/></ww:if><ww:else><ww:property value="pggPub"/></ww:else></p></ww:if>
<ww:if test="projects != null && projects.size > 0"><h3>Projects</h3><ul class="projects"><ww:iterator value="projects"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="vipAnnotation != null"><h3>Vip annotation</h3><p><ww:if test="vipAnnotation instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(vipAnnotation, null)"/>"><ww:property value="vipAnnotation.name"/></a> <ww:property value="vipAnnotation.accessionId"/></ww:if><ww:else><ww:property value="vipAnnotation"/></ww:else></p></ww:if>
<ww:if test="vipHapAnns != null && vipHapAnns.size > 0"><h3>Vip hap anns</h3><ul class="vipHapAnns"><ww:iterator value="vipHapAnns"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="vipSpliceVarAnns != null && vipSpliceVarAnns.size > 0"><h3>Vip splice var anns</h3><ul class="vipSpliceVarAnns"><ww:iterator value="vipSpliceVarAnns"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="vipVariants != null && vipVariants.size > 0"><h3>Vip variants</h3><ul class="vipVariants"><ww:iterator value="vipVariants"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
