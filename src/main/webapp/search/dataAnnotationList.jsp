<%-- view of dataAnnotationList (DataAnnotationListAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Data annotation list</h1>
<table class="properties">
  <tr><th>Type</th><td><ww:property value="type"/></td></tr>
</table>
<ww:if test="drugAnnMap != null && drugAnnMap.size > 0"><h3>Drug ann map</h3><ul class="drugAnnMap"><ww:iterator value="drugAnnMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
