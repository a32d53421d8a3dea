<%-- view of loadEditEvent (EditEventAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load edit event</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Data file</th><td><ww:property value="dataFile"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Submission id</th><td><ww:property value="submissionId"/></td></tr>
</table>
<ww:if test="model != null"><h3>Model</h3><p><ww:if test="model instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(model, null)"/>"><ww:property value="model.name"/></a> <ww:property value="model.accessionId"/></ww:if><ww:else><ww:property value="model"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
