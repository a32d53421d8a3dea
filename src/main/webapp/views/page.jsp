<%-- a wiki page /page/{key} (PageAction.execute); developers get the edit, approve and delete forms --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="page != null">
<ww:if test="titleImg != null"><img class="titleImg" src="<ww:property value="titleImg"/>" alt=""/></ww:if>
<h1><ww:if test="page.title != null"><ww:property value="page.title"/></ww:if><ww:else><ww:property value="page.key"/></ww:else></h1>
<div class="wikiPage"><ww:property value="page.html" escape="false"/></div>
<ww:if test="userIsDeveloper">
<hr/>
<div id="pageMsg"></div>
<ww:if test="needsApproval"><p class="messages">This page differs from its approved (live) copy.</p></ww:if>
<h3>Edit</h3>
<form id="pageEdit" action="<%= request.getContextPath() %>/ajaxEditPage.action" method="post" onsubmit="return pagePost(this);">
  <input type="hidden" name="key" value="<ww:property value="page.key"/>"/>
  <input type="hidden" name="version" value="<ww:property value="version"/>"/>
  <p>Title <input type="text" name="title" size="60" value="<ww:property value="page.title"/>"/></p>
  <p>Title image <input type="text" name="titleImage" size="40" value="<ww:property value="page.titleImage"/>"/>
     Parent page <input type="text" name="parentPage" size="20" value="<ww:property value="page.parentPage"/>"/></p>
  <p><textarea name="wikiText" rows="15" cols="100"><ww:property value="page.wikiText"/></textarea></p>
  <p><input type="submit" value="Save"/>
     <a href="#" onclick="return pagePreview();">Preview</a>
     | <a href="<%= request.getContextPath() %>/listPage.action">All pages</a></p>
</form>
<div id="pagePreview"></div>
<form action="<%= request.getContextPath() %>/ajaxApprovePage.action" method="post" onsubmit="return pagePost(this);" style="display:inline">
  <input type="hidden" name="key" value="<ww:property value="page.key"/>"/>
  <input type="hidden" name="version" value="<ww:property value="version"/>"/>
  <input type="submit" value="Approve"/>
</form>
<form action="<%= request.getContextPath() %>/deletePage.action" method="post" style="display:inline" onsubmit="return confirm('Delete this page?');">
  <input type="hidden" name="key" value="<ww:property value="page.key"/>"/>
  <input type="hidden" name="version" value="<ww:property value="version"/>"/>
  <input type="submit" value="Delete"/>
</form>
<script>
function pagePost(form) {
  fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))})
    .then(function(r) { return r.text(); })
    .then(function(t) {
      if (t.indexOf('class="errors"') < 0) { location.reload(); } else { document.getElementById('pageMsg').innerHTML = t; }
    });
  return false;
}
function pagePreview() {
  var body = new URLSearchParams();
  body.append('text', document.querySelector('#pageEdit textarea').value);
  fetch('<%= request.getContextPath() %>/ajaxWikitextWikitext.action', {method: 'POST', body: body})
    .then(function(r) { return r.text(); })
    .then(function(t) { document.getElementById('pagePreview').innerHTML = t; });
  return false;
}
</script>
</ww:if>
</ww:if>
<ww:elseif test="userIsDeveloper && key != null">
<p><a href="<%= request.getContextPath() %>/newPage.action?key=<ww:property value="key"/>">Create the page <ww:property value="key"/></a></p>
</ww:elseif>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
