<%-- EditVipHaplotypeAnnotationAction.newAnn shows the haplotype annotation form --%>
<%@ include file="loadEditVipHaplotypeAnnotation.jsp" %>
