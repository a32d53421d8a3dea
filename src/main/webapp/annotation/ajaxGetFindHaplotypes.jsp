<%-- view of ajaxGetFindHaplotypes (FindHaplotypesAction.ajaxGet) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax get find haplotypes</h1>
