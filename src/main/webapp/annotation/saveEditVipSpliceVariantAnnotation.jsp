<%-- EditVipSpliceVariantAnnotationAction.save shows the splice variant annotation form --%>
<%@ include file="loadEditVipSpliceVariantAnnotation.jsp" %>
