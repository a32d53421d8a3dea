<%-- view of clinicalAnnotationList (ClinicalAnnotationListAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Clinical annotation list</h1>
<table class="properties">
  <tr><th>Content type</th><td><ww:property value="contentType"/></td></tr>
  <tr><th>Filename</th><td><ww:property value="filename"/></td></tr>
  <tr><th>Level of evidence</th><td><ww:property value="levelOfEvidence"/></td></tr>
</table>
<ww:if test="annotations != null && annotations.size > 0"><h3>Annotations</h3><ul class="annotations"><ww:iterator value="annotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
