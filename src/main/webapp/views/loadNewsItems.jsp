<%-- news items of one type (LoadNewsItemsAction.execute): newsType 0 what's new, 1 events; filterType NEW, ARCHIVE or all --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:if test="newsType == 1">Events</ww:if><ww:else>What's new</ww:else></h1>
<ww:if test="news.size == 0"><p>No news.</p></ww:if>
<dl class="news">
<ww:iterator value="news">
  <dt><ww:if test="startTime != null"><ww:property value="formatDate(startTime)"/></ww:if>
      <ww:if test="title != null"><ww:property value="title"/></ww:if>
      <a href="<%= request.getContextPath() %>/loadItemLoadNewsItems.action?id=<ww:property value="id"/>">more</a></dt>
  <dd><ww:property value="textHtml" escape="false"/></dd>
</ww:iterator>
</dl>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
