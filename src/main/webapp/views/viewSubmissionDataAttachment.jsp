<%-- ViewSubmissionDataAction, attachment submissions: the objects the attachment belongs to --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1><ww:property value="title"/> <a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="object.submissionId"/>"><ww:property value="object.submissionId"/></a></h1>
<ul id="data">
  <ww:iterator value="data"><li><a href="<%= ctx %><ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a>
    (<ww:property value="objectType.displayName"/> <ww:property value="accessionId"/>)</li></ww:iterator>
</ul>
<ww:if test="hasEditPrivilege"><p>Attach to or detach from an object (accession ID):
  <input type="text" id="attachAccessionId" size="12"/>
  <button onclick="attach('ADD')">Attach</button> <button onclick="attach('REMOVE')">Detach</button> <span id="attachResult"></span></p>
<script>
function attach(op) {
  var req = new XMLHttpRequest();
  req.open('POST', '<%= ctx %>/submission/ajaxSubmissionAttachment.action');
  req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  req.onload = function() { document.getElementById('attachResult').textContent = req.responseText; };
  req.send('operation=' + op + '&submissionId=<ww:property value="object.submissionId"/>&accessionId=' +
    encodeURIComponent(document.getElementById('attachAccessionId').value));
}
</script></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
