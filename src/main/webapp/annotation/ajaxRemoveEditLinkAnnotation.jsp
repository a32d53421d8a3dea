<%-- view of ajaxRemoveEditLinkAnnotation (EditLinkAnnotationAction.ajaxRemove) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove edit link annotation</h1>
<table class="properties">
  <tr><th>Annotation id</th><td><ww:property value="annotationId"/></td></tr>
  <tr><th>Approve</th><td><ww:property value="approve"/></td></tr>
  <tr><th>Linked id</th><td><ww:property value="linkedId"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Pmid</th><td><ww:property value="pmid"/></td></tr>
  <tr><th>Source</th><td><ww:property value="source"/></td></tr>
  <tr><th>Text</th><td><ww:property value="text"/></td></tr>
  <tr><th>Type</th><td><ww:property value="type"/></td></tr>
</table>
