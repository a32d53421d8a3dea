<%-- Fragment of AnnotateVariantAction.submit: the saved annotation with its links --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<ww:if test="actionErrors != null && actionErrors.size > 0"><ul class="errors"><ww:iterator value="actionErrors"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:else>
<p class="message">Saved variant annotation <span class="varAnnId"><ww:property value="varAnnsHighlightId"/></span>:
  <ww:property value="model.sentence"/></p>
<p><a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?variantAnnotationId=<ww:property value="varAnnsHighlightId"/>">edit</a> |
  <a href="<%= request.getContextPath() %>/annotation/startStudyParamsUpdateStudyParams.action?varDataType=<ww:property value="model.variantDataType.shortName"/>&amp;varDataId=<ww:property value="varAnnsHighlightId"/>">add study parameters</a> |
  <a href="#" onclick="return curationGet('<%= request.getContextPath() %>/annotation/ajaxApproveAnnotateVariant.action?variantAnnotationId=<ww:property value="varAnnsHighlightId"/>', 'varAnnResult');">approve</a> |
  <a href="#" onclick="return confirm('Remove this variant annotation?') &amp;&amp; curationGet('<%= request.getContextPath() %>/annotation/ajaxRemoveAnnotateVariant.action?variantAnnotationId=<ww:property value="varAnnsHighlightId"/>', 'varAnnResult');">remove</a> |
  <a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?literatureId=<ww:property value="literatureId"/>">another annotation of this paper</a></p>
</ww:else>
