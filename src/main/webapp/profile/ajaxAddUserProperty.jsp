<%-- view of ajaxAddUserProperty (UserPropertyAction.ajaxAdd) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax add user property</h1>
