<%-- annotation counts of every curator and developer (CuratorAnnotationStatsAction.everyone) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Annotations by curator</h1>
<table class="list" id="curators">
  <tr><th>Curator</th><th>Literature</th><th>Variant phenotype</th><th>Variant</th><th>Clinical</th><th>Dosing guidelines</th><th>Drug labels</th></tr>
<ww:iterator value="curators">
  <tr><td><ww:property value="name"/> (<ww:property value="userId"/>)</td>
      <td><ww:property value="getLiteratureAnnCount(userId)"/></td><td><ww:property value="getVariantPhenoCount(userId)"/></td>
      <td><ww:property value="getVariantAnnCount(userId)"/></td><td><ww:property value="getClinicalAnnCount(userId)"/></td>
      <td><ww:property value="getDosingGuidelineCount(userId)"/></td><td><ww:property value="getDrugLabelCount(userId)"/></td></tr>
</ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
