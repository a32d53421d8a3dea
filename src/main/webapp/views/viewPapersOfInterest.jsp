<%-- view of viewPapersOfInterest (ViewPapersOfInterestAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>View papers of interest</h1>
<table class="properties">
  <tr><th>Compact display</th><td><ww:property value="compactDisplay"/></td></tr>
  <tr><th>Start time</th><td><ww:property value="startTime"/></td></tr>
  <tr><th>Stop time</th><td><ww:property value="stopTime"/></td></tr>
</table>
<ww:if test="papersOfInterest != null && papersOfInterest.size > 0"><h3>Papers of interest</h3><ul class="papersOfInterest"><ww:iterator value="papersOfInterest"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
