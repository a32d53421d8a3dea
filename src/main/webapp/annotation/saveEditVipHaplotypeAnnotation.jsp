<%-- EditVipHaplotypeAnnotationAction.save shows the haplotype annotation form --%>
<%@ include file="loadEditVipHaplotypeAnnotation.jsp" %>
