<%-- the feedback form (SubmitFeedbackAction.load; also the input of submitFeedback): x and y are the numbers
     load() chose, whose sum the sender types as total --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Send us feedback</h1>
<form action="<%= request.getContextPath() %>/submitFeedback.action" method="post">
  <input type="hidden" name="redirect" value="<ww:property value="redirect"/>"/>
  <input type="hidden" name="x" value="<ww:property value="x"/>"/>
  <input type="hidden" name="y" value="<ww:property value="y"/>"/>
  <table class="properties">
    <tr><th>Your name</th><td><input type="text" name="name" value="<ww:property value="name"/>"/></td></tr>
    <tr><th>Your e-mail</th><td><input type="text" name="email" value="<ww:property value="email"/>"/></td></tr>
    <tr><th>Subject</th><td><input type="text" name="subject" value="<ww:property value="subject"/>" size="50"/></td></tr>
    <tr><th>Message</th><td><textarea name="message" rows="8" cols="60"><ww:property value="message"/></textarea>
      <span class="error"><ww:property value="fieldErrors['message'][0]"/></span></td></tr>
    <tr><th><ww:property value="x"/> + <ww:property value="y"/> =</th><td><input type="text" name="total" size="4"/>
      <span class="error"><ww:property value="fieldErrors['total'][0]"/></span></td></tr>
  </table>
  <input type="submit" value="Send"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
