<%-- AddRemoveProjectAction (load, add, remove): the projects of a submission, forms posting objId and projectId --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Projects of submission <ww:property value="objId"/></h1>
<ww:if test="object != null">
<table class="list" id="projects">
  <ww:iterator value="object.projects">
  <tr><td><ww:property value="nickname"/></td><td><ww:property value="name"/></td>
    <td><form action="<%= ctx %>/submission/removeAddRemoveProject.action" method="post">
      <input type="hidden" name="objId" value="<ww:property value="object.submissionId"/>"/>
      <input type="hidden" name="projectId" value="<ww:property value="id"/>"/>
      <input type="submit" value="Remove"/></form></td></tr>
  </ww:iterator>
</table>
<ww:if test="projects != null && addableProjects.size > 0">
<form action="<%= ctx %>/submission/addAddRemoveProject.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="object.submissionId"/>"/>
  <select name="projectId"><ww:iterator value="addableProjects"><option value="<ww:property value="id"/>"><ww:property value="nickname"/></option></ww:iterator></select>
  <input type="submit" value="Add"/>
</form>
</ww:if>
<p><a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="object.submissionId"/>">Back to the submission</a></p>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
