<%-- Fragment of AnnotateLiteratureAction.ajaxRemove --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<p class="message">Removed the objects of the paper (preview and live).</p>
