<%-- view of removeUpdateNewsItems (UpdateNewsItemsAction.remove) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:property value="title"/></h1>
<table class="properties">
  <tr><th>Archive page</th><td><ww:property value="archivePage"/></td></tr>
  <tr><th>Author</th><td><ww:property value="author"/></td></tr>
  <tr><th>Date format</th><td><ww:property value="dateFormat"/></td></tr>
  <tr><th>End time</th><td><ww:property value="endTime"/></td></tr>
  <tr><th>Extended</th><td><ww:property value="extended"/></td></tr>
  <tr><th>Filter type</th><td><ww:property value="filterType"/></td></tr>
  <tr><th>Id</th><td><ww:property value="id"/></td></tr>
  <tr><th>News type</th><td><ww:property value="newsType"/></td></tr>
  <tr><th>Order</th><td><ww:property value="order"/></td></tr>
  <tr><th>Start time</th><td><ww:property value="startTime"/></td></tr>
  <tr><th>Text</th><td><ww:property value="text"/></td></tr>
</table>
<ww:if test="news != null && news.size > 0"><h3>News</h3><ul class="news"><ww:iterator value="news"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="newsItem != null"><h3>News item</h3><p><ww:if test="newsItem instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(newsItem, null)"/>"><ww:property value="newsItem.name"/></a> <ww:property value="newsItem.accessionId"/></ww:if><ww:else><ww:property value="newsItem"/></ww:else></p></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
