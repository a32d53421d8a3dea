<%-- view of viewVipAnnotation (ViewVipAnnotationAction.execute), /vip/PA..: the VIP summary of a gene and its sections --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="vipAnnotation != null">
<h1>Very important pharmacogene: <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(vipAnnotation.gene, null)"/>"><ww:property value="vipAnnotation.gene.symbol" escape="true"/></a></h1>
<table class="properties">
  <tr><th>Gene</th><td><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(vipAnnotation.gene, null)"/>"><ww:property value="vipAnnotation.gene.symbol" escape="true"/></a> <ww:property value="vipAnnotation.gene.name" escape="true"/></td></tr>
  <ww:if test="#request.dateSubmitted != null"><tr><th>Submitted</th><td><ww:property value="#request.dateSubmitted"/></td></tr></ww:if>
  <ww:if test="#request.dateUpdated != null"><tr><th>Updated</th><td><ww:property value="#request.dateUpdated"/></td></tr></ww:if>
  <ww:if test="#request.dateReviewed != null"><tr><th>Reviewed</th><td><ww:property value="#request.dateReviewed"/></td></tr></ww:if>
  <ww:if test="pggPub != null"><tr><th>Citation</th><td><ww:push value="pggPub"><%@ include file="/WEB-INF/jsp/citation.jspf" %></ww:push></td></tr></ww:if>
</table>
<ww:if test="vipAnnotation.description != null"><h3>Summary</h3><div class="vipText"><ww:if test="vipAnnotation.descriptionHtml != null"><ww:property value="vipAnnotation.descriptionHtml"/></ww:if><ww:else><ww:property value="vipAnnotation.description" escape="true"/></ww:else></div></ww:if>
<ww:if test="vipAnnotation.structuralInfo != null"><h3>Structure</h3><div class="vipText"><ww:if test="vipAnnotation.structuralInfoHtml != null"><ww:property value="vipAnnotation.structuralInfoHtml"/></ww:if><ww:else><ww:property value="vipAnnotation.structuralInfo" escape="true"/></ww:else></div></ww:if>
<ww:if test="vipAnnotation.appendix != null"><h3>Appendix</h3><div class="vipText"><ww:if test="vipAnnotation.appendixHtml != null"><ww:property value="vipAnnotation.appendixHtml"/></ww:if><ww:else><ww:property value="vipAnnotation.appendix" escape="true"/></ww:else></div></ww:if>
<ww:if test="linkAnnotations != null && !linkAnnotations.isEmpty()">
<ww:iterator value="linkAnnotations.asMap().entrySet()">
<h3><ww:property value="key.displayName"/></h3>
<ul class="linkAnnotations"><ww:iterator value="value"><li><%@ include file="/WEB-INF/jsp/linkAnnotation.jspf" %></li></ww:iterator></ul>
</ww:iterator>
</ww:if>
<ww:if test="vipVariants != null && !vipVariants.isEmpty()"><h3>Important variants</h3><ul class="vipVariants"><ww:iterator value="vipVariants"><li><%@ include file="/WEB-INF/jsp/variantLink.jspf" %></li></ww:iterator></ul></ww:if>
<ww:if test="vipHapAnns != null && !vipHapAnns.isEmpty()"><h3>Important haplotypes</h3><ul class="vipHapAnns"><ww:iterator value="vipHapAnns"><li><ww:property value="name" escape="true"/>: <ww:iterator value="haplotypes" status="hapStatus"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a><ww:if test="!#hapStatus.last">, </ww:if></ww:iterator><ww:if test="phenotypeInfoHtml != null"> <ww:property value="phenotypeInfoHtml"/></ww:if></li></ww:iterator></ul></ww:if>
<ww:if test="vipSpliceVarAnns != null && !vipSpliceVarAnns.isEmpty()"><h3>Splice variants</h3><ul class="vipSpliceVarAnns"><ww:iterator value="vipSpliceVarAnns"><li><ww:if test="descriptionHtml != null"><ww:property value="descriptionHtml"/></ww:if><ww:else><ww:property value="description" escape="true"/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="vipAnnotation.keyPmids != null && !vipAnnotation.keyPmids.isEmpty()"><h3>Key publications</h3><ul class="keyPmids"><ww:iterator value="vipAnnotation.keyPmids"><li><a href="/pmid/<ww:property value="resourceId"/>">PMID <ww:property value="resourceId"/></a></li></ww:iterator></ul></ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
