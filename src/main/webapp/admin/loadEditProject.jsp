<%-- the project form (EditProjectAction.load; id=-1 or none for a new project; shown again when a save finds errors) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1><ww:if test="id > 0">Edit project <ww:property value="nickname"/></ww:if><ww:else>New project</ww:else></h1>
<form action="<%= request.getContextPath() %>/admin/editProject.action" method="post">
  <input type="hidden" name="id" value="<ww:property value="id"/>"/>
  <table class="properties">
    <tr><th>Name</th><td><input type="text" name="name" size="60" value="<ww:property value="name"/>"/></td></tr>
    <tr><th>Nickname</th><td><ww:if test="id > 0"><ww:property value="nickname"/><input type="hidden" name="nickname" value="<ww:property value="nickname"/>"/></ww:if>
        <ww:else><input type="text" name="nickname" size="20" value="<ww:property value="nickname"/>"/></ww:else></td></tr>
    <tr><th>Principal investigator (user id)</th><td><input type="text" name="piId" size="20" value="<ww:property value="piId"/>"/></td></tr>
    <tr><th>Web site</th><td><input type="text" name="url" size="60" value="<ww:property value="url"/>"/></td></tr>
    <tr><th>Host</th><td><input type="text" name="host" size="40" value="<ww:property value="host"/>"/></td></tr>
    <tr><th>Host web site</th><td><input type="text" name="hostUrl" size="60" value="<ww:property value="hostUrl"/>"/></td></tr>
    <tr><th>Grant</th><td><input type="text" name="grantId" size="20" value="<ww:property value="grantId"/>"/></td></tr>
    <tr><th>Path (required)</th><td><input type="text" name="path" size="60" value="<ww:property value="path"/>"/></td></tr>
    <tr><th>Flags</th><td>
      <label><input type="checkbox" name="active" value="true" <ww:if test="active">checked="checked"</ww:if>/> active</label>
      <label><input type="checkbox" name="consortium" value="true" <ww:if test="consortium">checked="checked"</ww:if>/> consortium</label>
      <label><input type="checkbox" name="pgrnMember" value="true" <ww:if test="pgrnMember">checked="checked"</ww:if>/> network member</label>
      <label><input type="checkbox" name="pgrnAlumni" value="true" <ww:if test="pgrnAlumni">checked="checked"</ww:if>/> network alumni</label>
      <label><input type="checkbox" name="pgrnAffiliate" value="true" <ww:if test="pgrnAffiliate">checked="checked"</ww:if>/> network affiliate</label>
      <label><input type="checkbox" name="nhlbiMember" value="true" <ww:if test="nhlbiMember">checked="checked"</ww:if>/> NHLBI member</label></td></tr>
  </table>
  <input type="submit" value="Save"/>
</form>
<ww:if test="inactiveProjects.size > 0">
<h3>Inactive projects</h3>
<ul><ww:iterator value="inactiveProjects">
  <li><ww:property value="name"/> (<ww:property value="nickname"/>)
    <form action="<%= request.getContextPath() %>/admin/activeEditProject.action" method="post" style="display:inline"><input type="hidden" name="id" value="<ww:property value="id"/>"/><input type="submit" value="Activate"/></form></li>
</ww:iterator></ul>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
