<%-- view of loadSubmitFeedback (SubmitFeedbackAction.load) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Load submit feedback</h1>
<table class="properties">
  <tr><th>Email</th><td><ww:property value="email"/></td></tr>
  <tr><th>Message</th><td><ww:property value="message"/></td></tr>
  <tr><th>Name</th><td><ww:property value="name"/></td></tr>
  <tr><th>Subject</th><td><ww:property value="subject"/></td></tr>
  <tr><th>Total</th><td><ww:property value="total"/></td></tr>
  <tr><th>X</th><td><ww:property value="x"/></td></tr>
  <tr><th>Y</th><td><ww:property value="y"/></td></tr>
</table>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
