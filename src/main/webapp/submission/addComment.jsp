<%-- AddCommentAction when the comment was not stored (input): the errors and the form again; on success the
     action redirects to the submission page --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Comment on submission <ww:property value="objId"/></h1>
<form action="<%= request.getContextPath() %>/submission/addComment.action" method="post">
  <input type="hidden" name="objId" value="<ww:property value="objId"/>"/>
  <textarea name="comment" rows="3" cols="60"><ww:property value="comment"/></textarea><br/>
  <input type="submit" value="Add comment"/>
</form>
<p><a href="<%= request.getContextPath() %>/views/loadSubmission.action?objId=<ww:property value="objId"/>">Back to the submission</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
