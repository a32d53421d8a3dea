<%-- view of loadEditSubmission (EditSubmissionAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load edit submission</h1>
<ww:if test="object != null"><div class="object">
  <h2><ww:property value="object.name"/> <ww:if test="object.symbol != null">(<ww:property value="object.symbol"/>)</ww:if></h2>
  <p class="accessionId"><ww:property value="object.objectType.displayName"/> <ww:property value="object.accessionId"/></p>
</div></ww:if>
<table class="properties">
  <tr><th>Approvable</th><td><ww:property value="approvable"/></td></tr>
  <tr><th>Can have publications</th><td><ww:property value="canHavePublications"/></td></tr>
  <tr><th>Commentable</th><td><ww:property value="commentable"/></td></tr>
  <tr><th>Data visible</th><td><ww:property value="dataVisible"/></td></tr>
  <tr><th>Deleteable</th><td><ww:property value="deleteable"/></td></tr>
  <tr><th>Display status</th><td><ww:property value="displayStatus"/></td></tr>
  <tr><th>Event message available</th><td><ww:property value="eventMessageAvailable"/></td></tr>
  <tr><th>In error</th><td><ww:property value="inError"/></td></tr>
  <tr><th>Message</th><td><ww:property value="message"/></td></tr>
  <tr><th>Obj cls</th><td><ww:property value="objCls"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Pending</th><td><ww:property value="pending"/></td></tr>
  <tr><th>Rejectable</th><td><ww:property value="rejectable"/></td></tr>
  <tr><th>Replaceable</th><td><ww:property value="replaceable"/></td></tr>
  <tr><th>Retirable</th><td><ww:property value="retirable"/></td></tr>
  <tr><th>Unapprovable</th><td><ww:property value="unapprovable"/></td></tr>
</table>
<ww:if test="lastActionEvent != null"><h3>Last action event</h3><p><ww:if test="lastActionEvent instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(lastActionEvent, null)"/>"><ww:property value="lastActionEvent.name"/></a> <ww:property value="lastActionEvent.accessionId"/></ww:if><ww:else><ww:property value="lastActionEvent"/></ww:else></p></ww:if>
<ww:if test="lastSubmitEvent != null"><h3>Last submit event</h3><p><ww:if test="lastSubmitEvent instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(lastSubmitEvent, null)"/>"><ww:property value="lastSubmitEvent.name"/></a> <ww:property value="lastSubmitEvent.accessionId"/></ww:if><ww:else><ww:property value="lastSubmitEvent"/></ww:else></p></ww:if>
<ww:if test="lastUploadToPreviewEvent != null"><h3>Last upload to preview event</h3><p><ww:if test="lastUploadToPreviewEvent instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(lastUploadToPreviewEvent, null)"/>"><ww:property value="lastUploadToPreviewEvent.name"/></a> <ww:property value="lastUploadToPreviewEvent.accessionId"/></ww:if><ww:else><ww:property value="lastUploadToPreviewEvent"/></ww:else></p></ww:if>
<ww:if test="model != null"><h3>Model</h3><p><ww:if test="model instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(model, null)"/>"><ww:property value="model.name"/></a> <ww:property value="model.accessionId"/></ww:if><ww:else><ww:property value="model"/></ww:else></p></ww:if>
<ww:if test="processingState != null"><h3>Processing state</h3><p><ww:if test="processingState instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(processingState, null)"/>"><ww:property value="processingState.name"/></a> <ww:property value="processingState.accessionId"/></ww:if><ww:else><ww:property value="processingState"/></ww:else></p></ww:if>
<ww:if test="visibleReplacementSubmissionIds != null && visibleReplacementSubmissionIds.size > 0"><h3>Visible replacement submission ids</h3><ul class="visibleReplacementSubmissionIds"><ww:iterator value="visibleReplacementSubmissionIds"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
