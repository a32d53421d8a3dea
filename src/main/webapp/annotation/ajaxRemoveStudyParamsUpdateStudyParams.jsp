<%-- Fragment of UpdateStudyParamsAction.ajaxRemoveStudyParams: the annotations of the paper after the removal --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<p class="message">Study parameters removed.</p>
<%@ include file="varAnnList.jspf" %>
