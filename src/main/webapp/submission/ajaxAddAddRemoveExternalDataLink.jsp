<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %><%--
  AddRemoveExternalDataLinkAction.ajaxAdd/ajaxRemove when the page needs no reload: the object's external data
  links, to replace the list on the page ([RELOAD] or an error message come back as plain ajaxResult text) --%>
<ul class="externalDataLinks"><ww:iterator value="object.externalDataLinks">
  <li><a href="/redirect.jsp?p=<ww:property value="urlEncode(resourceId)"/>"><ww:property value="name"/></a>
    <ww:property value="description"/> <span class="xrefId"><ww:property value="id"/></span></li></ww:iterator>
</ul>
