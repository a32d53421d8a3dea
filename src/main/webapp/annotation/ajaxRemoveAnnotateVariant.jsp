<%-- Fragment of AnnotateVariantAction.ajaxRemove: the annotation is deleted from preview and live --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<p class="message">Variant annotation <ww:property value="variantAnnotationId"/> removed.</p>
