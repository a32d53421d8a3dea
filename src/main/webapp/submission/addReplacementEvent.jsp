<%-- AddReplacementEventAction: links a retired submission (replacesId) with the one that replaces it (replacedById) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<% String ctx = request.getContextPath(); %>
<h1>Replacement of submission <ww:property value="replacesId"/></h1>
<ww:if test="hasErrors()">
<ww:if test="fieldErrors.replacedById != null"><ul class="errors"><ww:iterator value="fieldErrors.replacedById"><li><ww:property/></li></ww:iterator></ul></ww:if>
<form action="<%= ctx %>/submission/addReplacementEvent.action" method="post">
  <input type="hidden" name="replacesId" value="<ww:property value="replacesId"/>"/>
  Replaced by submission <input type="text" name="replacedById" size="10" value="<ww:property value="replacedById"/>"/> <input type="submit" value="Record"/>
</form>
</ww:if>
<ww:else>
<p id="replaced">Submission <ww:property value="replacesId"/> is replaced by
  <a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="replacedById"/>"><ww:property value="replacedById"/></a>.</p>
</ww:else>
<p><a href="<%= ctx %>/views/loadSubmission.action?objId=<ww:property value="replacesId"/>">Back to the submission</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
