<%-- view of listKnownPairs (ListKnownPairsAction.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>List known pairs</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
