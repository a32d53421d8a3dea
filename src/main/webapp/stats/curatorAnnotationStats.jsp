<%-- the signed-in curator's annotation counts (CuratorAnnotationStatsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>My annotations</h1>
<table class="properties" id="counts">
  <tr><th>Literature annotations</th><td><ww:property value="getLiteratureAnnCount(user.userId)"/></td></tr>
  <tr><th>Variant phenotype annotations</th><td><ww:property value="getVariantPhenoCount(user.userId)"/></td></tr>
  <tr><th>Variant annotations</th><td><ww:property value="getVariantAnnCount(user.userId)"/></td></tr>
  <tr><th>Clinical annotations</th><td><ww:property value="getClinicalAnnCount(user.userId)"/></td></tr>
  <tr><th>Dosing guidelines</th><td><ww:property value="getDosingGuidelineCount(user.userId)"/></td></tr>
  <tr><th>Drug labels</th><td><ww:property value="getDrugLabelCount(user.userId)"/></td></tr>
</table>
<p><a href="<%= request.getContextPath() %>/stats/everyoneCuratorAnnotationStats.action">All curators</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
