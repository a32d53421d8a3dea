<%-- view of loadSubmissionProcessingStates (LoadSubmissionProcessingStates.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load submission processing states</h1>
<ww:if test="processingStates != null && processingStates.size > 0"><h3>Processing states</h3><ul class="processingStates"><ww:iterator value="processingStates"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
