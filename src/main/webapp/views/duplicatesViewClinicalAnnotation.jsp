<%-- view of duplicatesViewClinicalAnnotation (ViewClinicalAnnotationAction.duplicates) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Duplicates view clinical annotation</h1>
<table class="properties">
  <tr><th>Content type</th><td><ww:property value="contentType"/></td></tr>
  <tr><th>Filename</th><td><ww:property value="filename"/></td></tr>
  <tr><th>Has no ratings</th><td><ww:property value="hasNoRatings"/></td></tr>
  <tr><th>Level of evidence</th><td><ww:property value="levelOfEvidence"/></td></tr>
  <tr><th>Level of evidence term id</th><td><ww:property value="levelOfEvidenceTermId"/></td></tr>
  <tr><th>Pmid</th><td><ww:property value="pmid"/></td></tr>
  <tr><th>Rsid</th><td><ww:property value="rsid"/></td></tr>
  <tr><th>Show ratings</th><td><ww:property value="showRatings"/></td></tr>
  <tr><th>Total</th><td><ww:property value="total"/></td></tr>
  <tr><th>User id</th><td><ww:property value="userId"/></td></tr>
</table>
<ww:if test="clinicalAnnotations != null && clinicalAnnotations.size > 0"><h3>Clinical annotations</h3><ul class="clinicalAnnotations"><ww:iterator value="clinicalAnnotations"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="duplicateMap != null && duplicateMap.size > 0"><h3>Duplicate map</h3><ul class="duplicateMap"><ww:iterator value="duplicateMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="evidence != null && evidence.size > 0"><h3>Evidence</h3><ul class="evidence"><ww:iterator value="evidence"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="missingMap != null && missingMap.size > 0"><h3>Missing map</h3><ul class="missingMap"><ww:iterator value="missingMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="ratingsMap != null && ratingsMap.size > 0"><h3>Ratings map</h3><ul class="ratingsMap"><ww:iterator value="ratingsMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="updatedMap != null && updatedMap.size > 0"><h3>Updated map</h3><ul class="updatedMap"><ww:iterator value="updatedMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
