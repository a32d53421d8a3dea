<%-- view of findClinicalAnnotations (FindClinicalAnnotationsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Find clinical annotations</h1>
<table class="properties">
  <tr><th>Var loc</th><td><ww:property value="varLoc"/></td></tr>
</table>
<ww:if test="clinicalAnnotations != null && clinicalAnnotations.size > 0"><h3>Clinical annotations</h3><ul class="clinicalAnnotations"><ww:iterator value="clinicalAnnotations"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
