<%-- view of everyoneCuratorAnnotationStats (CuratorAnnotationStatsAction.everyone) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Everyone curator annotation stats</h1>
<ww:if test="curators != null && curators.size > 0"><h3>Curators</h3><ul class="curators"><ww:iterator value="curators"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
