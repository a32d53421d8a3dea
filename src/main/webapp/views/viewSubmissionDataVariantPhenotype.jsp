<%-- ViewSubmissionDataAction, variant phenotype submissions: each variant phenotype with the genes at its positions --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1><ww:property value="title"/>s of submission <a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="object.submissionId"/>"><ww:property value="object.submissionId"/></a></h1>
<table class="list" id="data">
  <tr><th>Variant</th><th>Phenotype</th><th>Genes</th></tr>
  <ww:iterator value="data">
  <tr><td><a href="<%= ctx %><ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="variantName"/></a></td>
    <td><ww:property value="phenotype"/></td>
    <td><ww:iterator value="lookupGenes(top)"><ww:property value="name"/> </ww:iterator></td></tr>
  </ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
