<%-- view of clinicalAnnotationList (ClinicalAnnotationListAction.execute): one row per clinical annotation
     (all, or levels 1A and 1B with levelOfEvidence=top) with its variant, level of evidence and linked
     drugs and genes --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:if test="levelOfEvidence == 'top'">Clinical annotations of level 1A and 1B</ww:if><ww:else>Clinical annotations</ww:else></h1>
<p><ww:if test="levelOfEvidence == 'top'"><a href="/clinicalAnnotationList.action">All levels</a></ww:if><ww:else><a href="/clinicalAnnotationList.action?levelOfEvidence=top">Levels 1A and 1B only</a></ww:else> |
  <a href="/downloadListClinicalAnnotationList.action">Download all (CSV)</a></p>
<ww:if test="annotations.isEmpty()"><p>No clinical annotations.</p></ww:if>
<ww:else>
<table class="list">
  <tr><th>Annotation</th><th>Variant</th><th>Level of evidence</th><th>Drugs and genes</th></tr>
  <ww:iterator value="annotations.entrySet()"><tr>
    <td><a href="/views/viewClinicalAnnotation.action?clinicalAnnotationId=<ww:property value="key.id"/>">Clinical annotation <ww:property value="key.id"/></a></td>
    <td><ww:if test="key.location != null"><ww:push value="key.location"><%@ include file="/WEB-INF/jsp/variantLink.jspf" %></ww:push></ww:if></td>
    <td><ww:property value="key.levelOfEvidence.term" escape="true"/></td>
    <td><ww:set name="linkedObjs" value="value"/><ww:iterator value="value" status="objStatus"><ww:if test="#linkedObjs.indexOf(top) == #objStatus.index"><ww:if test="#objStatus.index > 0">, </ww:if><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:if test="symbol != null"><ww:property value="symbol" escape="true"/></ww:if><ww:else><ww:property value="name" escape="true"/></ww:else></a></ww:if></ww:iterator></td>
  </tr></ww:iterator>
</table>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
