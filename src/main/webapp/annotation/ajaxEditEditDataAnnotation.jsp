<%-- fragment: the object's valid descriptive annotations of the saved one's type, after a save (EditDataAnnotationAction.ajaxEdit) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<div class="dataAnnotations" data-annotation-id="<ww:property value="annotationId"/>">
<p>Saved annotation <ww:property value="annotationId"/> (<ww:property value="type.displayName"/>).</p>
<table class="list">
  <tr><th>Id</th><th>Type</th><th>Sources</th><th>Text</th></tr>
  <ww:iterator value="dataAnnotations">
  <tr><td><ww:property value="id"/></td><td><ww:property value="type.displayName"/></td>
    <td><ww:iterator value="sources" status="st"><ww:property value="displayName"/><ww:if test="!#st.last">, </ww:if></ww:iterator></td>
    <td><ww:property value="text"/></td></tr>
  </ww:iterator>
</table>
</div>
