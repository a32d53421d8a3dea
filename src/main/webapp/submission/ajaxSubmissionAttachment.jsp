<%-- view of ajaxSubmissionAttachment (SubmissionAttachmentAction.ajax) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax submission attachment</h1>
<table class="properties">
  <tr><th>Result</th><td><ww:property value="result"/></td></tr>
</table>
