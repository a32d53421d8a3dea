<%-- EditVipVariantAnnotationAction.save shows the variant annotation form --%>
<%@ include file="loadEditVipVariantAnnotation.jsp" %>
