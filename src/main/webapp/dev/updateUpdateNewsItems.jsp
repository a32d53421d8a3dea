<%-- a news item that could not be saved (UpdateNewsItemsAction.update); the errors are shown above --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>News item</h1>
<ww:if test="fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul></ww:if>
<p><a href="<%= request.getContextPath() %>/dev/loadItemUpdateNewsItems.action?id=<ww:property value="id"/>">Back to the item</a> |
   <a href="<%= request.getContextPath() %>/dev/updateNewsItems.action?newsType=<ww:property value="newsType"/>">News items</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
