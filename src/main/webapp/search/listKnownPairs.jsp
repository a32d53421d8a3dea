<%-- view of listKnownPairs (ListKnownPairsAction.execute): the drug/gene pairs with a dosing guideline or drug label --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Known drug and gene pairs</h1>
<ww:if test="#request.drugPairs == null || #request.drugPairs.isEmpty()"><p>No known pairs.</p></ww:if>
<ww:else>
<table class="list">
  <tr><th>Drug</th><th>Gene</th><th>Known from</th></tr>
  <ww:iterator value="#request.drugPairs.entrySet()"><ww:set name="pairDrug" value="key"/><ww:iterator value="value.asMap().entrySet()"><tr>
    <td><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(#pairDrug, null)"/>"><ww:property value="#pairDrug.name" escape="true"/></a></td>
    <td><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(key, null)"/>"><ww:property value="key.symbol" escape="true"/></a></td>
    <td><ww:iterator value="value" status="typeStatus"><ww:property value="displayName"/><ww:if test="!#typeStatus.last">, </ww:if></ww:iterator></td>
  </tr></ww:iterator></ww:iterator>
</table>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
