<%-- retired submissions with their reasons and replacements (ListRetiredSubmissionsAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Retired submissions</h1>
<table class="list" id="results">
  <tr><th>Submission</th><th>Project</th><th>Reason</th><th>Replaced by</th></tr>
<ww:iterator value="results">
  <tr><td><a href="<%= request.getContextPath() %>/views/loadSubmission.action?objId=<ww:property value="submissionId"/>"><ww:property value="submissionId"/></a></td>
      <td><ww:property value="project"/></td><td><ww:property value="reason"/></td><td><ww:property value="replacedBy"/></td></tr>
</ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
