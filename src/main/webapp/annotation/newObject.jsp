<%-- new drug or disease, step two (NewObjectAction.execute): the object made, approved and indexed;
     on an error the forms again --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>New drug or disease</h1>
<ww:if test="!hasErrors() && objId != null">
<p class="created">Added <ww:property value="type.displayName"/> <a href="<%= request.getContextPath() %>/do/serve?objId=<ww:property value="objId"/>&amp;objCls=<ww:property value="type.shortName"/>"><ww:property value="objId"/></a>
  (<a href="<%= request.getContextPath() %>/annotation/loadEditAltName.action?objId=<ww:property value="objId"/>">edit</a>).</p>
</ww:if>
<ww:else>
<%@ include file="/annotation/newObjectForm.jspf" %>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
