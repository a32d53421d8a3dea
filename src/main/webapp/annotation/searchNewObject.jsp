<%-- new drug or disease, step one: the dictionary entries matching a name (NewObjectAction.search) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>New drug or disease</h1>
<%@ include file="/annotation/newObjectForm.jspf" %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
