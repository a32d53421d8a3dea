<%-- papers of interest to edit (UpdatePapersOfInterestAction: the list of LoadPapersOfInterestAction) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Edit papers of interest</h1>
<ww:if test="fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul></ww:if>
<h3>Add a paper</h3>
<form action="<%= request.getContextPath() %>/dev/addUpdatePapersOfInterest.action" method="post">
  Week of <select name="startTime"><ww:iterator value="mondays"><option><ww:property/></option></ww:iterator></select>
  PMID <input type="text" name="resourceId" size="10"/>
  Title (empty: the article's) <input type="text" name="title" size="50"/>
  <input type="submit" value="Add"/>
</form>
<ww:iterator value="papersOfInterest">
<h3>Week of <ww:property value="dateFormat.format(key)"/></h3>
<table class="list">
<ww:iterator value="value">
  <tr><td><form action="<%= request.getContextPath() %>/dev/updateUpdatePapersOfInterest.action" method="post">
        <input type="hidden" name="poiId" value="<ww:property value="id"/>"/>
        <input type="text" name="startTime" size="10" value="<ww:property value="dateFormat.format(startTimestamp)"/>"/>
        PMID <input type="text" name="resourceId" size="10" value="<ww:property value="pmid"/>"/>
        <input type="text" name="title" size="50" value="<ww:property value="title"/>"/>
        <input type="submit" value="Save"/></form></td>
      <td><form action="<%= request.getContextPath() %>/dev/removeUpdatePapersOfInterest.action" method="post">
        <input type="hidden" name="poiId" value="<ww:property value="id"/>"/><input type="submit" value="Remove"/></form></td></tr>
</ww:iterator>
</table>
</ww:iterator>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
