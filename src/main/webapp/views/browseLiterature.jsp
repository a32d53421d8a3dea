<%-- view of browseLiterature (BrowseLiteratureAction.execute): filters, and the list of papers that
     ajaxBrowseLiterature.action answers as JSON for the same parameters --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Browse literature</h1>
<form action="/browseLiterature.action" method="get">
  Journal <input type="text" name="journalFilter" value="<ww:property value="journalFilter" escape="true"/>"/>
  Curator <input type="text" name="curatorFilter" value="<ww:property value="curatorFilter" escape="true"/>"/>
  Literature set <select name="litSetFilter"><option value="">(any)</option><ww:iterator value="litSetFilterNames"><option<ww:if test="top == litSetFilter"> selected="selected"</ww:if>><ww:property escape="true"/></option></ww:iterator></select>
  <label><input type="checkbox" name="notCuratedOnly" value="true"<ww:if test="notCuratedOnly"> checked="checked"</ww:if>/> not curated only</label>
  <input type="submit" value="Show"/>
</form>
<p id="litTotal"></p>
<table class="list">
  <thead><tr><th>PMID</th><th>Title</th><th>Journal</th><th>Published</th><th>Curation</th><th>Curator</th></tr></thead>
  <tbody id="litRows"></tbody>
</table>
<script>
(function() {
  // the papers: ajaxBrowseLiterature.action with this page's parameters (blank ones left out)
  var params = new URLSearchParams(window.location.search);
  Array.from(params.keys()).forEach(function(key) { if (!params.get(key)) { params.delete(key); } });
  fetch('/ajaxBrowseLiterature.action?' + params.toString(), {credentials: 'same-origin'})
    .then(function(response) { return response.json(); })
    .then(function(data) {
      var rows = document.getElementById('litRows');
      if (data.errMsg || !data.results) {
        document.getElementById('litTotal').textContent = data.errMsg || 'No papers.';
        return;
      }
      document.getElementById('litTotal').textContent = data.total + ' papers';
      data.results.forEach(function(lit) {
        var tr = document.createElement('tr');
        var link = document.createElement('a');
        link.href = lit.pmid ? '/pmid/' + lit.pmid : '/litid/' + lit.id;
        link.textContent = lit.pmid || lit.id;
        var cell = document.createElement('td');
        cell.appendChild(link);
        tr.appendChild(cell);
        [lit.title, lit.journal, lit.pubDate, lit.curationState, lit.curatorId].forEach(function(text) {
          var td = document.createElement('td');
          td.textContent = text == null ? '' : text;
          tr.appendChild(td);
        });
        rows.appendChild(tr);
      });
    });
})();
</script>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
