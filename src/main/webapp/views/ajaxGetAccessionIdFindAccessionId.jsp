<%-- view of ajaxGetAccessionIdFindAccessionId (FindAccessionIdAction.ajaxGetAccessionId) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax get accession id find accession id</h1>
