<%-- view of journalCoverage (JournalCoverageAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Journal coverage</h1>
<ww:if test="journals != null && journals.size > 0"><h3>Journals</h3><ul class="journals"><ww:iterator value="journals"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
