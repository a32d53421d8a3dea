<%-- LoadSubmissionsAction: the submissions of a project (projectId), of a submitter (submitterId) or, without
     either, of project 2, one list per submission type (show<Type>Submissions=false leaves a list out) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Submissions<ww:if test="project != null"> of <ww:property value="project.nickname"/></ww:if><ww:if test="submitter != null"> by <ww:property value="submitter.name"/></ww:if></h1>
<ww:if test="!hasSubmissions"><p>There are no submissions.</p></ww:if>
<ww:iterator value="#@java.util.LinkedHashMap@{'Genotype':genoSubmissions, 'SNP array':snpArraySubmissions, 'Phenotype':phenoSubmissions, 'Dataset':datasetSubmissions,
    'Literature annotation':litAnnSubmissions, 'Variant phenotype':varPhenoSubmissions, 'Miscellaneous':miscSubmissions,
    'Pathway':pathwaySubmissions, 'Attachment':attachments, 'Unknown':unknownSubmissions}">
  <ww:if test="value != null && value.size > 0">
  <h2><ww:property value="key"/><ww:if test="showCounts"> (<ww:property value="value.size"/>)</ww:if></h2>
  <table class="list">
    <ww:iterator value="value">
    <tr><td><a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="submissionId"/>"><ww:property value="submissionId"/></a></td>
      <td><ww:property value="title"/></td><td><ww:property value="status.displayName"/></td></tr>
    </ww:iterator>
  </table>
  </ww:if>
</ww:iterator>
<p><a href="<%= ctx %>/browseByProject.action">By project</a> | <a href="<%= ctx %>/browseByUser.action">By submitter</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
