<%-- the "otl" result of signIn: the terms of use (site property otlText) to accept before the sign-in ends (HTTPS) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Terms of use</h1>
<p>The terms of use changed since you last accepted them. Please read and accept them to sign in.</p>
<div class="terms"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("otlText"))) %></div>
<form action="<%= request.getContextPath() %>/otlSignIn.action" method="post">
  <input type="hidden" name="redirect" value="<ww:property value="redirect"/>"/>
  <input type="submit" value="I accept"/> <input type="submit" name="cancel" value="I do not accept"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
