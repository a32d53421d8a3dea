<%-- view of findVariantAnnotation (FindVariantAnnotationAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Find variant annotation</h1>
<ww:if test="annotatedPmids != null && annotatedPmids.size > 0"><h3>Annotated pmids</h3><ul class="annotatedPmids"><ww:iterator value="annotatedPmids"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="pmids != null && pmids.size > 0"><h3>Pmids</h3><ul class="pmids"><ww:iterator value="pmids"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="unannotatedPmids != null && unannotatedPmids.size > 0"><h3>Unannotated pmids</h3><ul class="unannotatedPmids"><ww:iterator value="unannotatedPmids"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
