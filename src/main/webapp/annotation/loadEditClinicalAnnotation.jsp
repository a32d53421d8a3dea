<%-- The clinical annotation form of EditClinicalAnnotationAction.load; saved by ajaxAdd (answers the id),
     shown at /views/viewClinicalAnnotation.action, approved by ajaxApprove, removed by ajaxRemove --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<ww:if test="clinicalAnnotationId == -1"><h1>New clinical annotation</h1></ww:if>
<ww:else><h1>Edit clinical annotation <ww:property value="clinicalAnnotationId"/></h1>
<p><a href="<%= request.getContextPath() %>/views/viewClinicalAnnotation.action?clinicalAnnotationId=<ww:property value="clinicalAnnotationId"/>">View</a></p></ww:else>
<form id="caForm" method="post" action="<%= request.getContextPath() %>/annotation/ajaxAddEditClinicalAnnotation.action"
    onsubmit="return curationPost(this, 'caResult', function (id) { document.getElementById('caId').value = id.trim(); });">
  <input type="hidden" id="caId" name="clinicalAnnotationId" value="<ww:if test="clinicalAnnotationId == -1">-1</ww:if><ww:else><ww:property value="clinicalAnnotationId"/></ww:else>"/>
  <table class="form">
    <tr><th><label for="varLoc">Variant (rsID) or gene symbol (haplotypes)</label></th>
      <td><input type="text" id="varLoc" name="varLoc" value="<ww:property value="varLoc"/>"/>
        <button type="button" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxGetGenesEditClinicalAnnotation.action?clinicalAnnotationId=' + document.getElementById('caId').value + '&amp;varLoc=' + encodeURIComponent(document.getElementById('varLoc').value), 'genesResult');">Alleles and genes</button>
        <div id="genesResult" class="ajaxBox"></div></td></tr>
    <tr><th>Allele, genotype or haplotype (second haplotype) / phenotype</th><td>
      <input type="text" name="allele1" value="<ww:property value="allele1"/>" size="10"/> <input type="text" name="allele1B" value="<ww:property value="allele1B"/>" size="6"/>
      <input type="text" name="pheno1" value="<ww:property value="pheno1"/>" size="60"/><br/>
      <input type="text" name="allele2" value="<ww:property value="allele2"/>" size="10"/> <input type="text" name="allele2B" value="<ww:property value="allele2B"/>" size="6"/>
      <input type="text" name="pheno2" value="<ww:property value="pheno2"/>" size="60"/><br/>
      <input type="text" name="allele3" value="<ww:property value="allele3"/>" size="10"/> <input type="text" name="allele3B" value="<ww:property value="allele3B"/>" size="6"/>
      <input type="text" name="pheno3" value="<ww:property value="pheno3"/>" size="60"/></td></tr>
    <tr><th>Gene IDs</th><td>
      <ww:iterator value="clinicalAnnotation.relatedGenes"><label><input type="checkbox" name="geneIds" value="<ww:property value="accessionId"/>" checked="checked"/> <ww:property value="symbol"/></label> </ww:iterator>
      <input type="text" name="geneIds" size="12" placeholder="PA..."/></td></tr>
    <tr><th>Drug IDs</th><td>
      <ww:iterator value="clinicalAnnotation.relatedDrugs"><label><input type="checkbox" name="drugIds" value="<ww:property value="accessionId"/>" checked="checked"/> <ww:property value="name"/></label> </ww:iterator>
      <input type="text" name="drugIds" size="12" placeholder="PA..."/></td></tr>
    <tr><th>Disease IDs</th><td>
      <ww:iterator value="clinicalAnnotation.relatedDiseases"><label><input type="checkbox" name="diseaseIds" value="<ww:property value="accessionId"/>" checked="checked"/> <ww:property value="name"/></label> </ww:iterator>
      <input type="text" name="diseaseIds" size="12" placeholder="PA..."/></td></tr>
    <tr><th>Evidence (variant annotation IDs)</th><td>
      <ww:iterator value="clinicalAnnotation.variantAnnotations"><label><input type="checkbox" name="varAnnIds" value="<ww:property value="id"/>" checked="checked"/> <ww:property value="id"/></label> </ww:iterator>
      <input type="text" name="varAnnIds" size="12"/></td></tr>
    <tr><th>Population</th><td>
      <label><input type="radio" name="raceMode" value="unknown" <ww:if test="raceMode == 'unknown'">checked="checked"</ww:if>/> unknown</label>
      <label><input type="radio" name="raceMode" value="mixed" <ww:if test="raceMode == 'mixed'">checked="checked"</ww:if>/> mixed</label>
      <label><input type="radio" name="raceMode" value="other" <ww:if test="raceMode == 'other'">checked="checked"</ww:if>/> other:</label>
      <input type="text" name="otherRaceDesc" value="<ww:property value="otherRaceDesc"/>"/><br/>
      <label><input type="radio" name="raceMode" value="omb" <ww:if test="raceMode == 'omb'">checked="checked"</ww:if>/> OMB races:</label>
      <ww:iterator value="@org.dramevel.api.OmbRace@getAllSortedById()"><label><input type="checkbox" name="ombRace" value="<ww:property value="id"/>" <ww:if test="hasRace(top)">checked="checked"</ww:if>/> <ww:property value="displayName"/></label> </ww:iterator><br/>
      Notes <input type="text" name="raceNotes" value="<ww:property value="raceNotes"/>" size="60"/></td></tr>
    <tr><th>Types</th><td>
      <ww:iterator value="@org.dramevel.api.annotation.ClinicalAnnotationType@getAllSortedById()"><label><input type="checkbox" name="clinicalAnnotationTypes" value="<ww:property value="id"/>" <ww:if test="hasType(id)">checked="checked"</ww:if>/> <ww:property value="displayName"/></label> </ww:iterator></td></tr>
    <tr><th><label for="loe">Level of evidence</label></th><td><select id="loe" name="levelOfEvidenceId"><option value="0">(none)</option>
      <ww:iterator value="levelOfEvidenceList"><option value="<ww:property value="id"/>" <ww:if test="id == levelOfEvidenceId">selected="selected"</ww:if>><ww:property value="term"/></option></ww:iterator></select></td></tr>
    <tr><th><label for="notes">Internal notes</label></th><td><textarea id="notes" name="internalNotes" rows="4" cols="70"><ww:property value="internalNotes"/></textarea></td></tr>
  </table>
  <input type="submit" value="Save"/>
  <button type="button" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxApproveEditClinicalAnnotation.action?clinicalAnnotationId=' + document.getElementById('caId').value, 'caResult');">Approve</button>
  <button type="button" onclick="return confirm('Remove this clinical annotation?') &amp;&amp; curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveEditClinicalAnnotation.action?clinicalAnnotationId=' + document.getElementById('caId').value, 'caResult');">Remove</button>
</form>
<div id="caResult" class="ajaxBox"></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
