<%-- view of editAttachment (EditAttachmentAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Edit attachment</h1>
<table class="properties">
  <tr><th>Data file</th><td><ww:property value="dataFile"/></td></tr>
  <tr><th>Property</th><td><ww:property value="property"/></td></tr>
</table>
<ww:if test="attachments != null && attachments.size > 0"><h3>Attachments</h3><ul class="attachments"><ww:iterator value="attachments"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
