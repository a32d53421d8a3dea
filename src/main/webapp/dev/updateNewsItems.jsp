<%-- news items to edit (UpdateNewsItemsAction.execute), newsType 0 what's new, 1 events --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Edit <ww:if test="newsType == 1">events</ww:if><ww:else>what's new</ww:else></h1>
<p><a href="<%= request.getContextPath() %>/dev/updateNewsItems.action?newsType=0">What's new</a> |
   <a href="<%= request.getContextPath() %>/dev/updateNewsItems.action?newsType=1">Events</a></p>
<table class="list">
  <tr><th>Start</th><th>End</th><th>Order</th><th>Text</th><th>By</th><th></th></tr>
<ww:iterator value="news">
  <tr><td><ww:if test="startTime != null"><ww:property value="formatDate(startTime)"/></ww:if></td>
      <td><ww:if test="endTime != null"><ww:property value="formatDate(endTime)"/></ww:if></td>
      <td><ww:property value="order"/></td><td><ww:property value="shortTextHtml" escape="false"/></td><td><ww:property value="author"/></td>
      <td><a href="<%= request.getContextPath() %>/dev/loadItemUpdateNewsItems.action?id=<ww:property value="id"/>">edit</a>
        <form action="<%= request.getContextPath() %>/dev/removeUpdateNewsItems.action" method="post" style="display:inline" onsubmit="return confirm('Remove this item?');">
        <input type="hidden" name="id" value="<ww:property value="id"/>"/><input type="submit" value="Remove"/></form></td></tr>
</ww:iterator>
</table>
<h3>New item</h3>
<form action="<%= request.getContextPath() %>/dev/addUpdateNewsItems.action" method="post">
  <input type="hidden" name="newsType" value="<ww:property value="newsType"/>"/>
  <p>Start (MM/dd/yyyy, empty: today) <input type="text" name="startTime"/> End <input type="text" name="endTime"/>
     Order <input type="text" name="order" size="3" value="0"/></p>
  <p>Text<br/><textarea name="text" rows="4" cols="90"></textarea></p>
  <p>More<br/><textarea name="extended" rows="4" cols="90"></textarea></p>
  <p><input type="submit" value="Add"/></p>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
