<%-- Fragment of AnnotateVariantAction.ajaxApprove: the annotation, now copied to the live database --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<p class="message">Variant annotation <ww:property value="variantAnnotationId"/> approved.</p>
<%@ include file="varAnnList.jspf" %>
