<%-- view of approveAllPage (PageAction.approveAll) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Approve all page</h1>
<table class="properties">
  <tr><th>Has unapproved pages</th><td><ww:property value="hasUnapprovedPages"/></td></tr>
  <tr><th>Key</th><td><ww:property value="key"/></td></tr>
  <tr><th>Needs approval</th><td><ww:property value="needsApproval"/></td></tr>
  <tr><th>Safe key</th><td><ww:property value="safeKey"/></td></tr>
  <tr><th>Title img</th><td><ww:property value="titleImg"/></td></tr>
  <tr><th>Version</th><td><ww:property value="version"/></td></tr>
</table>
<ww:if test="page != null"><h3>Page</h3><p><ww:if test="page instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(page, null)"/>"><ww:property value="page.name"/></a> <ww:property value="page.accessionId"/></ww:if><ww:else><ww:property value="page"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
