<%-- The study parameters form of UpdateStudyParamsAction.startStudyParams (a variant annotation by
     varDataType and varDataId; id names existing study parameters); submitStudyParams saves it --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<script src="<%= request.getContextPath() %>/annotation/curation.js"></script>
<h1>Study parameters of variant annotation <ww:property value="varDataId"/></h1>
<p><a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?variantAnnotationId=<ww:property value="varDataId"/>">the variant annotation</a></p>
<form method="post" action="<%= request.getContextPath() %>/annotation/submitStudyParamsUpdateStudyParams.action">
  <input type="hidden" name="varDataType" value="<ww:property value="varDataType"/>"/>
  <input type="hidden" name="varDataId" value="<ww:property value="varDataId"/>"/>
  <ww:if test="#parameters.id != null"><input type="hidden" name="id" value="<ww:property value="model.id"/>"/></ww:if>
  <table class="form">
    <tr><th>Study type</th><td><input type="text" name="studyType" value="<ww:property value="model.studyType"/>"/></td></tr>
    <tr><th>Cases / controls</th><td><input type="text" name="studyCases" size="6" value="<ww:property value="model.studyCases"/>"/> / <input type="text" name="studyControls" size="6" value="<ww:property value="model.studyControls"/>"/></td></tr>
    <tr><th>Characteristics (type)</th><td><input type="text" name="characteristics" size="40" value="<ww:property value="model.characteristics"/>"/> <input type="text" name="characteristicsType" value="<ww:property value="model.characteristicsType"/>"/></td></tr>
    <tr><th>Frequency in cases (allele)</th><td><input type="text" name="frequencyInCases" size="6" value="<ww:property value="model.frequencyInCases"/>"/>
      <select name="alleleOfFreqInCases"><option value=""></option><ww:iterator value="alleles"><option <ww:if test="top == model.alleleOfFreqInCases">selected="selected"</ww:if>><ww:property/></option></ww:iterator></select></td></tr>
    <tr><th>Frequency in controls (allele)</th><td><input type="text" name="frequencyInControls" size="6" value="<ww:property value="model.frequencyInControls"/>"/>
      <select name="alleleOfFreqInControls"><option value=""></option><ww:iterator value="alleles"><option <ww:if test="top == model.alleleOfFreqInControls">selected="selected"</ww:if>><ww:property/></option></ww:iterator></select></td></tr>
    <tr><th>P value</th><td><select name="PValueOp"><ww:if test="model.PValueOp != null"><option selected="selected"><ww:property value="model.PValueOp"/></option></ww:if>
      <option>=</option><option>&lt;</option><option>&gt;</option><option>&lt;=</option><option>&gt;=</option></select>
      <input type="text" name="PValue" size="10" value="<ww:property value="model.PValue"/>"/></td></tr>
    <tr><th>Ratio statistic</th><td><input type="text" name="ratioStatType" size="6" value="<ww:property value="model.ratioStatType"/>"/> <input type="text" name="ratioStat" size="8" value="<ww:property value="model.ratioStat"/>"/>
      CI <input type="text" name="confidenceIntervalStart" size="6" value="<ww:property value="model.confidenceIntervalStart"/>"/> - <input type="text" name="confidenceIntervalStop" size="6" value="<ww:property value="model.confidenceIntervalStop"/>"/></td></tr>
    <tr><th>Population</th><td>
      <label><input type="radio" name="raceMode" value="unknown" <ww:if test="raceMode == 'unknown'">checked="checked"</ww:if>/> unknown</label>
      <label><input type="radio" name="raceMode" value="mixed" <ww:if test="raceMode == 'mixed'">checked="checked"</ww:if>/> mixed</label>
      <label><input type="radio" name="raceMode" value="other" <ww:if test="raceMode == 'other'">checked="checked"</ww:if>/> other:</label> <input type="text" name="otherRaceDesc" value="<ww:property value="otherRaceDesc"/>"/><br/>
      <label><input type="radio" name="raceMode" value="omb" <ww:if test="raceMode == 'omb'">checked="checked"</ww:if>/> OMB races:</label>
      <ww:iterator value="@org.dramevel.api.OmbRace@getAllSortedById()"><label><input type="checkbox" name="ombRace" value="<ww:property value="id"/>" <ww:if test="hasRace(top)">checked="checked"</ww:if>/> <ww:property value="displayName"/></label> </ww:iterator><br/>
      Notes <input type="text" name="raceNotes" size="60" value="<ww:property value="model.raceNotes"/>"/></td></tr>
  </table>
  <input type="submit" value="Save"/>
  <ww:if test="model.version >= 0"><button type="button" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveStudyParamsUpdateStudyParams.action?varDataType=<ww:property value="varDataType"/>&amp;varDataId=<ww:property value="varDataId"/>&amp;id=<ww:property value="model.id"/>', 'spResult');">Remove</button></ww:if>
</form>
<div id="spResult" class="ajaxBox"></div>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
