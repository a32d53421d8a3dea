<%-- a new wiki page that could not be made (PageAction.create); the errors are shown above --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>New page</h1>
<form action="<%= request.getContextPath() %>/newPage.action" method="get">
  Key <input type="text" name="key" size="20" value="<ww:property value="key"/>"/>
  Title <input type="text" name="title" size="40"/> <input type="submit" value="Create"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
