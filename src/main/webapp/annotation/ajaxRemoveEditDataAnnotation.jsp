<%-- view of ajaxRemoveEditDataAnnotation (EditDataAnnotationAction.ajaxRemove) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove edit data annotation</h1>
<table class="properties">
  <tr><th>Annotation id</th><td><ww:property value="annotationId"/></td></tr>
  <tr><th>Obj id</th><td><ww:property value="objId"/></td></tr>
  <tr><th>Singleton</th><td><ww:property value="singleton"/></td></tr>
  <tr><th>Source</th><td><ww:property value="source"/></td></tr>
  <tr><th>Text</th><td><ww:property value="text"/></td></tr>
  <tr><th>Type</th><td><ww:property value="type"/></td></tr>
  <tr><th>Use source grouping</th><td><ww:property value="useSourceGrouping"/></td></tr>
</table>
<ww:if test="dataAnnotation != null"><h3>Data annotation</h3><p><ww:if test="dataAnnotation instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(dataAnnotation, null)"/>"><ww:property value="dataAnnotation.name"/></a> <ww:property value="dataAnnotation.accessionId"/></ww:if><ww:else><ww:property value="dataAnnotation"/></ww:else></p></ww:if>
<ww:if test="dataAnnotations != null && dataAnnotations.size > 0"><h3>Data annotations</h3><ul class="dataAnnotations"><ww:iterator value="dataAnnotations"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
