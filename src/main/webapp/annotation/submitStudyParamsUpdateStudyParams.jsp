<%-- UpdateStudyParamsAction.submitStudyParams: the saved study parameters (input: the error) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="actionErrors == null || actionErrors.size == 0">
<h1>Study parameters <ww:property value="varAnnsHighlightId"/> saved</h1>
<p>Variant annotation <ww:property value="varDataId"/>: <ww:property value="model.studyType"/>, <ww:property value="model.studyCases"/> cases,
  <ww:property value="model.studyControls"/> controls, p <ww:property value="model.PValueOp"/> <ww:property value="model.PValue"/>.</p>
</ww:if>
<p><a href="<%= request.getContextPath() %>/annotation/startStudyParamsUpdateStudyParams.action?varDataType=<ww:property value="varDataType"/>&amp;varDataId=<ww:property value="varDataId"/>&amp;id=<ww:property value="varAnnsHighlightId"/>">edit</a> |
  <a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?variantAnnotationId=<ww:property value="varDataId"/>">the variant annotation</a> |
  <a href="<%= request.getContextPath() %>/annotation/editVariantAnnotation.action?literatureId=<ww:property value="literatureId"/>">the paper</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
