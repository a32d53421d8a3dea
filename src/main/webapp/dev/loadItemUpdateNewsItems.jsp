<%-- the form of one news item (UpdateNewsItemsAction.loadItem; also shown again when add or update finds errors) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul></ww:if>
<ww:if test="newsItem != null">
<h1>Edit news item</h1>
<form action="<%= request.getContextPath() %>/dev/updateUpdateNewsItems.action" method="post">
  <input type="hidden" name="id" value="<ww:property value="newsItem.id"/>"/>
  <input type="hidden" name="newsType" value="<ww:property value="newsItem.type.id"/>"/>
  <p>Start (MM/dd/yyyy) <input type="text" name="startTime" value="<ww:if test="newsItem.startTime != null"><ww:property value="formatDate(newsItem.startTime)"/></ww:if>"/>
     End <input type="text" name="endTime" value="<ww:if test="newsItem.endTime != null"><ww:property value="formatDate(newsItem.endTime)"/></ww:if>"/>
     Order <input type="text" name="order" size="3" value="<ww:property value="newsItem.order"/>"/></p>
  <p>Text<br/><textarea name="text" rows="5" cols="90"><ww:property value="newsItem.text"/></textarea></p>
  <p>More<br/><textarea name="extended" rows="5" cols="90"><ww:property value="newsItem.extended"/></textarea></p>
  <p><input type="submit" value="Save"/></p>
</form>
</ww:if>
<ww:else>
<h1>New news item</h1>
<form action="<%= request.getContextPath() %>/dev/addUpdateNewsItems.action" method="post">
  <p>Type <select name="newsType"><option value="0">What's new</option><option value="1" <ww:if test="newsType == 1">selected="selected"</ww:if>>Event</option></select>
     Start (MM/dd/yyyy) <input type="text" name="startTime" value="<ww:property value="startTime"/>"/>
     End <input type="text" name="endTime" value="<ww:property value="endTime"/>"/>
     Order <input type="text" name="order" size="3" value="<ww:property value="order"/>"/></p>
  <p>Text<br/><textarea name="text" rows="5" cols="90"><ww:property value="text"/></textarea></p>
  <p>More<br/><textarea name="extended" rows="5" cols="90"><ww:property value="extended"/></textarea></p>
  <p><input type="submit" value="Add"/></p>
</form>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
