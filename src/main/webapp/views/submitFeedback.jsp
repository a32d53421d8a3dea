<%-- feedback sent (SubmitFeedbackAction.execute): mailed to the curators, with a confirmation to the sender --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Thank you</h1>
<p>Your message "<ww:property value="subject"/>" was sent.
<ww:if test="email != null && email.length() > 0">A confirmation went to <ww:property value="email"/>.</ww:if></p>
<p><a href="<%= request.getContextPath() %>/index.jsp">Home page</a></p>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
