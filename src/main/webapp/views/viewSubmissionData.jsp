<%-- ViewSubmissionDataAction (objId=PS..): the objects a submission brought in (rows of accession id, name, type) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1><ww:property value="title"/> of submission <a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="object.submissionId"/>"><ww:property value="object.submissionId"/></a></h1>
<table class="list" id="data">
  <tr><th>Name</th><th>Type</th><th>ID</th></tr>
  <ww:iterator value="data">
  <tr><td><a href="<%= ctx %>/do/serve?objId=<ww:property value="top[0]"/>&amp;objCls=<ww:property value="top[2].shortName"/>"><ww:property value="top[1]"/></a></td>
    <td><ww:property value="top[2].displayName"/></td><td><ww:property value="top[0]"/></td></tr>
  </ww:iterator>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
