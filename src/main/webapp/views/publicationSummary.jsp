<%-- view of publicationSummary (PublicationSummaryAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Publication summary</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
