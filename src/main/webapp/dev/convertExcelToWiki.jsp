<%-- view of convertExcelToWiki (ConvertExcelToWiki.execute) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Convert excel to wiki</h1>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
