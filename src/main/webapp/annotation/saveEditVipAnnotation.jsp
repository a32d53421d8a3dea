<%-- EditVipAnnotationAction.save shows the form again, with the stored values or the field errors --%>
<%@ include file="loadEditVipAnnotation.jsp" %>
