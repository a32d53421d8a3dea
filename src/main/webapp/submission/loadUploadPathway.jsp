<%-- the pathway upload form (UploadPathwayAction.load): a GPML file (dataFile), converted to BioPAX
     level 3 and imported into a new or an existing pathway submission --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Upload a pathway</h1>
<%@ include file="/submission/uploadPathwayForm.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
