<%-- view of stepTwoRegister (RegisterAction.stepTwo) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Step two register</h1>
<table class="properties">
  <tr><th>Check email</th><td><ww:property value="checkEmail"/></td></tr>
  <tr><th>Check password</th><td><ww:property value="checkPassword"/></td></tr>
</table>
<ww:if test="emailFormats != null && emailFormats.size > 0"><h3>Email formats</h3><ul class="emailFormats"><ww:iterator value="emailFormats"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="profile != null"><h3>Profile</h3><p><ww:if test="profile instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(profile, null)"/>"><ww:property value="profile.name"/></a> <ww:property value="profile.accessionId"/></ww:if><ww:else><ww:property value="profile"/></ww:else></p></ww:if>
<ww:if test="profileData != null"><h3>Profile data</h3><p><ww:if test="profileData instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(profileData, null)"/>"><ww:property value="profileData.name"/></a> <ww:property value="profileData.accessionId"/></ww:if><ww:else><ww:property value="profileData"/></ww:else></p></ww:if>
<ww:if test="subscriptionState != null && subscriptionState.size > 0"><h3>Subscription state</h3><ul class="subscriptionState"><ww:iterator value="subscriptionState"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
