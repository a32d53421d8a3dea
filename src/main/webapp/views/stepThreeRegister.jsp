<%-- registration, step three (RegisterAction.stepThree): the terms of use (site property otlText) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Register: terms of use</h1>
<p>Step 3 of 3. Please read the terms of use; registering accepts them.</p>
<div class="terms"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("otlText"))) %></div>
<form action="<%= request.getContextPath() %>/successRegister.action" method="post">
  <input type="submit" value="I accept: register"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
