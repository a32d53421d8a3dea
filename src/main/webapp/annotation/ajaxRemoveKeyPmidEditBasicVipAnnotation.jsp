<%-- view of ajaxRemoveKeyPmidEditBasicVipAnnotation (EditBasicVipAnnotationAction.ajaxRemoveKeyPmid) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove key pmid edit basic vip annotation</h1>
