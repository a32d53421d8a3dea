<%-- fragment: why a drug edit (EditDrugAction, called in the background) was refused --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<div class="errors"><ww:iterator value="actionErrors"><p><ww:property/></p></ww:iterator></div>
