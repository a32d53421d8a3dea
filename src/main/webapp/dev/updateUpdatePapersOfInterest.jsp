<%-- view of updateUpdatePapersOfInterest (UpdatePapersOfInterestAction.update) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:property value="title"/></h1>
<table class="properties">
  <tr><th>Date format</th><td><ww:property value="dateFormat"/></td></tr>
  <tr><th>Is archived</th><td><ww:property value="isArchived"/></td></tr>
  <tr><th>Resource id</th><td><ww:property value="resourceId"/></td></tr>
  <tr><th>Start time</th><td><ww:property value="startTime"/></td></tr>
  <tr><th>Stop time</th><td><ww:property value="stopTime"/></td></tr>
</table>
<ww:if test="literatureMap != null && literatureMap.size > 0"><h3>Literature map</h3><ul class="literatureMap"><ww:iterator value="literatureMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="mondays != null && mondays.size > 0"><h3>Mondays</h3><ul class="mondays"><ww:iterator value="mondays"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="papersOfInterest != null && papersOfInterest.size > 0"><h3>Papers of interest</h3><ul class="papersOfInterest"><ww:iterator value="papersOfInterest"><li><ww:property/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
