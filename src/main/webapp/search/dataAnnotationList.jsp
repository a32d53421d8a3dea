<%-- view of dataAnnotationList (DataAnnotationListAction.execute): the valid annotations of one type, by drug --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:if test="type != null"><ww:property value="type.displayName"/></ww:if><ww:else>Annotations</ww:else> by drug</h1>
<ww:if test="drugAnnMap == null || drugAnnMap.isEmpty()"><p>No annotations.</p></ww:if>
<ww:else>
<table class="list">
  <tr><th>Drug</th><th>Annotation</th></tr>
  <ww:iterator value="drugAnnMap.asMap().entrySet()"><tr><td><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(key, null)"/>"><ww:property value="key.name" escape="true"/></a></td>
    <td><ww:iterator value="value"><div class="dataAnnotation"><ww:if test="textHtml != null"><ww:property value="textHtml"/></ww:if><ww:else><ww:property value="text" escape="true"/></ww:else></div></ww:iterator></td></tr></ww:iterator>
</table>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
