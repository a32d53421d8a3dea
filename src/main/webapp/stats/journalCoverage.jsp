<%-- literature annotations per journal (JournalCoverageAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Journal coverage</h1>
<table class="list" id="journals">
  <tr><th>Journal</th><th>Annotations</th></tr>
<ww:iterator value="journals"><tr><td><ww:property/></td><td><ww:property value="getTotal(top)"/></td></tr></ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
