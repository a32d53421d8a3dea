<%-- view of publicationSummary (PublicationSummaryAction.execute): papers by pathway, by VIP and the site's own --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Publications</h1>
<p><ww:property value="#request.totalPubs"/> publications.</p>
<ww:if test="#request.pathPubMap != null && !#request.pathPubMap.isEmpty()">
<h3>Pathways</h3>
<ul class="pathPubs"><ww:iterator value="#request.pathPubMap.entrySet()"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(key, null)"/>"><ww:property value="key.name" escape="true"/></a>:
  <ww:push value="value"><%@ include file="/WEB-INF/jsp/citation.jspf" %></ww:push></li></ww:iterator></ul>
</ww:if>
<ww:if test="#request.vipPubMap != null && !#request.vipPubMap.isEmpty()">
<h3>Very important pharmacogenes</h3>
<ul class="vipPubs"><ww:iterator value="#request.vipPubMap.entrySet()"><li><a href="/vip/<ww:property value="key.gene.accessionId"/>"><ww:property value="key.gene.symbol" escape="true"/></a>:
  <ww:push value="value"><%@ include file="/WEB-INF/jsp/citation.jspf" %></ww:push></li></ww:iterator></ul>
</ww:if>
<ww:if test="#request.otherPubSet != null && !#request.otherPubSet.isEmpty()">
<h3>Other publications</h3>
<ul class="otherPubs"><ww:iterator value="#request.otherPubSet"><li><%@ include file="/WEB-INF/jsp/citation.jspf" %></li></ww:iterator></ul>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
