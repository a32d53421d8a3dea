<%-- one news item (LoadNewsItemsAction.loadItem) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="newsItem != null">
<h1><ww:if test="newsItem.title != null"><ww:property value="newsItem.title"/></ww:if><ww:else><ww:property value="newsItem.type.displayName"/></ww:else></h1>
<p class="newsDate"><ww:if test="newsItem.startTime != null"><ww:property value="formatDate(newsItem.startTime)"/></ww:if>
  <ww:if test="newsItem.endTime != null"> to <ww:property value="formatDate(newsItem.endTime)"/></ww:if>
  <ww:if test="newsItem.author != null"> by <ww:property value="newsItem.author"/></ww:if></p>
<div class="newsText"><ww:property value="newsItem.textHtml" escape="false"/></div>
<div class="newsExtended"><ww:property value="newsItem.extendedHtml" escape="false"/></div>
</ww:if>
<p><a href="<%= request.getContextPath() %>/loadNewsItems.action">All news</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
