<%-- view of ajaxGetDiscussedInPaperViewDiscussedInPaper (ViewDiscussedInPaperAction.ajaxGetDiscussedInPaper) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax get discussed in paper view discussed in paper</h1>
<table class="properties">
  <tr><th>Has no data discussed in paper</th><td><ww:property value="hasNoDataDiscussedInPaper"/></td></tr>
  <tr><th>Lit id</th><td><ww:property value="litId"/></td></tr>
</table>
<ww:if test="discussedInPaperMap != null && discussedInPaperMap.size > 0"><h3>Discussed in paper map</h3><ul class="discussedInPaperMap"><ww:iterator value="discussedInPaperMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
