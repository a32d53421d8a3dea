<%-- most viewed pages and downloads from the web log counts (ViewWebLogStatisticsAction; site, year, month, toYear, toMonth, accId, maxHits) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Web log statistics</h1>
<form action="<%= request.getContextPath() %>/stats/viewWebLogStatistics.action" method="get">
  Site <select name="site"><ww:iterator value="availableSiteNames"><option <ww:if test="top == site">selected="selected"</ww:if>><ww:property/></option></ww:iterator></select>
  From <select name="year"><option value="-1">any</option><ww:iterator value="availableYears"><option <ww:if test="top == year">selected="selected"</ww:if>><ww:property/></option></ww:iterator></select>
  / <input type="text" name="month" size="2" value="<ww:property value="month"/>"/>
  to <select name="toYear"><option value="-1">any</option><ww:iterator value="availableYears"><option <ww:if test="top == toYear">selected="selected"</ww:if>><ww:property/></option></ww:iterator></select>
  / <input type="text" name="toMonth" size="2" value="<ww:property value="toMonth"/>"/>
  Accession id <input type="text" name="accId" size="10" value="<ww:property value="accId"/>"/>
  Top <input type="text" name="maxHits" size="4" value="<ww:property value="maxHits"/>"/>
  <input type="submit" value="Show"/>
</form>
<%
  String[][] statLists = {{"geneStats", "Genes"}, {"drugStats", "Drugs"}, {"diseaseStats", "Diseases"}, {"pathwayStats", "Pathways"},
      {"phenotypeDatasetStats", "Phenotype datasets"}, {"literatureAnnotationStats", "Literature annotations"},
      {"submissionDownloadStats", "Submission downloads"}, {"geneGenotypeDownloadStats", "Gene genotype downloads"},
      {"genePhenotypeDownloadStats", "Gene phenotype downloads"}, {"phenotypeDatasetGenotypeDownloadStats", "Dataset genotype downloads"},
      {"phenotypeDatasetPhenotypeDownloadStats", "Dataset phenotype downloads"}, {"projectStats", "Projects"}, {"webPageStats", "Web pages"}};
  for (String[] statList : statLists) {
    java.util.List<?> stats = (java.util.List<?>)request.getAttribute(statList[0]);
    if (stats != null && !stats.isEmpty()) {
%>
<h3><%= statList[1] %></h3>
<table class="list" id="<%= statList[0] %>">
<% for (Object o : stats) { org.dramevel.webapp.site.WebLogStatistic stat = (org.dramevel.webapp.site.WebLogStatistic)o; %>
  <tr><td><%= StringEscapeUtils.escapeHtml(String.valueOf(stat.getResourceId())) %></td><td><%= StringEscapeUtils.escapeHtml(String.valueOf(stat.getDescription())) %></td><td><%= stat.getCount() %></td></tr>
<% } %>
</table>
<%   }
   } %>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
