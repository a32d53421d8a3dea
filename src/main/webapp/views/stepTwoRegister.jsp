<%-- registration, step two (RegisterAction.stepTwo; also the input of stepThree): who you are --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Register: about you</h1>
<p>Step 2 of 3 for user ID <ww:property value="profile.userId"/>. Fields marked * are required.</p>
<form action="<%= request.getContextPath() %>/stepThreeRegister.action" method="post">
  <table class="properties">
    <tr><th>Prefix (Dr, Ms, Mr; NA for none)</th><td><input type="text" name="profileData.namePrefix" value="<ww:property value="profileData.namePrefix"/>" size="5"/></td></tr>
    <tr><th>First name *</th><td><input type="text" name="profileData.firstName" value="<ww:property value="profileData.firstName"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.firstName'][0]"/></span></td></tr>
    <tr><th>Middle name</th><td><input type="text" name="profileData.middleName" value="<ww:property value="profileData.middleName"/>"/></td></tr>
    <tr><th>Last name *</th><td><input type="text" name="profileData.lastName" value="<ww:property value="profileData.lastName"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.lastName'][0]"/></span></td></tr>
    <tr><th>Suffix</th><td><input type="text" name="profileData.nameSuffix" value="<ww:property value="profileData.nameSuffix"/>" size="5"/></td></tr>
    <tr><th>Position *</th><td><input type="text" name="profileData.position" value="<ww:property value="profileData.position"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.position'][0]"/></span></td></tr>
    <tr><th>Department *</th><td><input type="text" name="profileData.dept" value="<ww:property value="profileData.dept"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.dept'][0]"/></span></td></tr>
    <tr><th>Institution *</th><td><input type="text" name="profileData.institution" value="<ww:property value="profileData.institution"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.institution'][0]"/></span></td></tr>
    <tr><th>Address *</th><td><input type="text" name="profileData.addr1" value="<ww:property value="profileData.addr1"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.addr1'][0]"/></span><br/>
      <input type="text" name="profileData.addr2" value="<ww:property value="profileData.addr2"/>"/></td></tr>
    <tr><th>City *</th><td><input type="text" name="profileData.city" value="<ww:property value="profileData.city"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.city'][0]"/></span></td></tr>
    <tr><th>State or province *</th><td><input type="text" name="profileData.state" value="<ww:property value="profileData.state"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.state'][0]"/></span></td></tr>
    <tr><th>Postal code</th><td><input type="text" name="profileData.zip" value="<ww:property value="profileData.zip"/>"/></td></tr>
    <tr><th>Country *</th><td><input type="text" name="profileData.country" value="<ww:property value="profileData.country"/>"/>
      <span class="error"><ww:property value="fieldErrors['profileData.country'][0]"/></span></td></tr>
    <tr><th>Phone</th><td><input type="text" name="profileData.phone" value="<ww:property value="profileData.phone"/>"/></td></tr>
    <tr><th>Why do you want an account? *</th><td><textarea name="profileData.requestReason" rows="3" cols="50"><ww:property value="profileData.requestReason"/></textarea>
      <span class="error"><ww:property value="fieldErrors['profileData.requestReason'][0]"/></span></td></tr>
    <tr><th>How did you hear of us?</th><td><input type="text" name="profileData.referredFrom" value="<ww:property value="profileData.referredFrom"/>"/></td></tr>
  </table>
  <input type="submit" value="Next"/> <input type="submit" name="cancel" value="Cancel"/>
</form>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
