<%-- edit page of a pathway (UpdatePathwayAction, objId): name, subtitle, short description, authors,
     PGG PubMed id, related objects and pathways, history (ajax* methods, answered in the background);
     review flag, approval and copy to live (plain posts); downloads (downloadPathwayData) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="object == null"><h1>Edit pathway</h1><p class="errors">No pathway with the id <ww:property value="objId"/>.</p></ww:if>
<ww:else>
<ww:set name="pwId" value="object.accessionId"/>
<h1>Edit pathway <ww:property value="object.name"/></h1>
<p class="accessionId"><a href="<%= request.getContextPath() %>/pathway/<ww:property value="#pwId"/>"><ww:property value="#pwId"/></a>
  | <a href="<%= request.getContextPath() %>/annotation/loadEditAltName.action?objId=<ww:property value="#pwId"/>">Names, cross-references, descriptions</a></p>

<h2>Texts</h2>
<table class="properties">
<ww:iterator value="{'Name:ajaxUpdateNameUpdatePathway:name', 'Subtitle:ajaxUpdateSubtitleUpdatePathway:subtitle', 'Short description:ajaxUpdateShortDescriptionUpdatePathway:shortDescription'}">
  <ww:set name="parts" value="top.split(':')"/>
  <tr><th><ww:property value="#parts[0]"/></th><td>
    <form class="ajax" action="<%= request.getContextPath() %>/annotation/<ww:property value="#parts[1]"/>.action" method="post">
      <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/>
      <input type="text" name="property" size="60" value="<ww:property value="object[#parts[2]]"/>"/> <input type="submit" value="Save"/></form></td></tr>
</ww:iterator>
  <tr><th>Authors</th><td>
    <form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxUpdateAuthorsUpdatePathway.action" method="post">
      <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/>
      <input type="text" name="property" size="60" value="<ww:iterator value="object.authors" status="st"><ww:property value="name"/><ww:if test="!#st.last">; </ww:if></ww:iterator>"/> (separated by ;)
      <input type="submit" value="Save"/></form></td></tr>
  <tr><th>PGG PubMed id</th><td>
    <form class="ajax" action="<%= request.getContextPath() %>/annotation/ajaxUpdatePggPmidUpdatePathway.action" method="post">
      <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/>
      <input type="text" name="pggPmid" size="12" value="<ww:property value="object.pggPmid"/>"/> <input type="submit" value="Save"/>
      <input type="submit" value="Show stored" formaction="<%= request.getContextPath() %>/annotation/ajaxLoadPggPmidUpdatePathway.action"/></form></td></tr>
</table>

<h2>Related objects</h2>
<ul class="related">
  <ww:iterator value="object.relatedGenes"><li>Gene <ww:property value="symbol"/> (<ww:property value="accessionId"/>)</li></ww:iterator>
  <ww:iterator value="object.relatedDrugs"><li>Drug <ww:property value="name"/> (<ww:property value="accessionId"/>)</li></ww:iterator>
  <ww:iterator value="object.relatedDiseases"><li>Disease <ww:property value="name"/> (<ww:property value="accessionId"/>)</li></ww:iterator>
  <ww:iterator value="object.relatedPathways"><li>Related pathway <ww:property value="name"/> (<ww:property value="accessionId"/>)</li></ww:iterator>
  <ww:iterator value="object.alternateViews"><li>Alternate view <ww:property value="name"/> (<ww:property value="accessionId"/>)</li></ww:iterator>
</ul>
<form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxAddRelatedObjectUpdatePathway.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/>
  <select name="type"><option value="Gene">Gene</option><option value="Drug">Drug</option><option value="Disease">Disease</option></select>
  id <input type="text" name="property" size="12"/> <input type="submit" value="Add"/>
  <input type="submit" value="Remove" formaction="<%= request.getContextPath() %>/annotation/ajaxDeleteRelatedObjectUpdatePathway.action"/>
</form>
<form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxAddRelatedPathwayObjUpdatePathway.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/>
  <select name="related"><option value="true">Related pathway</option><option value="false">Alternate view</option></select>
  id <input type="text" name="property" size="12"/> <input type="submit" value="Add"/>
  <input type="submit" value="Remove" formaction="<%= request.getContextPath() %>/annotation/ajaxDeleteRelatedPathwayObjUpdatePathway.action"/>
</form>

<h2>History</h2>
<ul class="history"><ww:iterator value="object.history"><li><ww:property value="@org.dramevel.webapp.webwork.view.ViewPathwayAction@getPathwayDateFormat().format(date)"/> <ww:property value="description"/> (<ww:property value="id"/>)</li></ww:iterator></ul>
<form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxAddHistoryEventUpdatePathway.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/>
  Date <input type="text" name="eventDate" size="10" value="<ww:property value="@org.dramevel.webapp.webwork.view.ViewPathwayAction@getPathwayDateFormat().format(new java.util.Date())"/>"/> (MM/DD/YYYY)
  <input type="text" name="property" size="50"/> <input type="submit" value="Add event"/>
</form>
<form class="ajax" data-reload="1" action="<%= request.getContextPath() %>/annotation/ajaxDeleteHistoryEventUpdatePathway.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/>
  Event id <input type="text" name="property" size="8"/> <input type="submit" value="Remove event"/>
</form>

<h2>Review and approval</h2>
<p>Under review: <span class="underReview"><ww:property value="object.underReview"/></span></p>
<form action="<%= request.getContextPath() %>/annotation/flipReviewFlagUpdatePathway.action" method="post" style="display:inline">
  <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/><input type="submit" value="Switch the review flag"/></form>
<form action="<%= request.getContextPath() %>/annotation/approvePathwayUpdatePathway.action" method="post" style="display:inline">
  <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/><input type="submit" value="Approve the submission"/></form>
<form action="<%= request.getContextPath() %>/annotation/updateLivePathwayUpdatePathway.action" method="post" style="display:inline">
  <input type="hidden" name="objId" value="<ww:property value="#pwId"/>"/><input type="submit" value="Copy to live"/></form>

<h2>Downloads</h2>
<ul class="downloads">
<ww:iterator value="{'gpml', 'biopax', 'components', 'evidence'}">
  <li><a href="<%= request.getContextPath() %>/downloadPathwayData.action?pathwayPANumber=<ww:property value="#pwId"/>&amp;pathwayName=<ww:property value="@java.net.URLEncoder@encode(object.name, 'UTF-8')"/>&amp;downloadType=<ww:property/>"><ww:property/></a>
    (<a href="<%= request.getContextPath() %>/downloadPathwayData.action?pathwayPANumber=<ww:property value="#pwId"/>&amp;pathwayName=<ww:property value="@java.net.URLEncoder@encode(object.name, 'UTF-8')"/>&amp;downloadType=<ww:property/>&amp;zip=true">zip</a>)</li>
</ww:iterator>
</ul>
<%@ include file="/annotation/ajaxForms.jspf" %>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
