<%-- a paper of interest that could not be changed (UpdatePapersOfInterestAction); the errors are shown above --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Paper of interest</h1>
<ww:if test="fieldErrors.size > 0"><ul class="errors"><ww:iterator value="fieldErrors"><ww:iterator value="value"><li><ww:property/></li></ww:iterator></ww:iterator></ul></ww:if>
<p><a href="<%= request.getContextPath() %>/dev/updatePapersOfInterest.action">Papers of interest</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
