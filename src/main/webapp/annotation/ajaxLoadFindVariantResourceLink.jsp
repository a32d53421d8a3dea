<%-- view of ajaxLoadFindVariantResourceLink (FindVariantResourceLinkAction.ajaxLoad) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax load find variant resource link</h1>
