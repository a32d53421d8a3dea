<%-- view of ontologyBrowser (OntologyBrowserAction.execute): one level of an ontology's term tree, as
     the action's JSON result holds it: the roots of the resource, or the child terms of termId followed
     by the objects of the type (e.g. type=Disease) that carry the term. A term with children links to
     its own level; an object, or a drug class term, to the object's page. --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="resource == null">
<h1>Ontology browser</h1>
<ul class="ontologies"><ww:iterator value="@org.dramevel.api.OntologyResource@values()"><li><a href="/ontologyBrowser.action?resource=<ww:property value="shortName"/>"><ww:property value="displayName"/></a></li></ww:iterator></ul>
</ww:if>
<ww:else>
<ww:set name="browseArgs" value="'resource=' + resource.shortName + (#parameters.type != null ? '&type=' + #parameters.type[0] : '') + '&prune=' + prune"/>
<h1>Ontology browser: <ww:property value="resource.displayName"/></h1>
<ww:if test="#parameters.termId != null"><p><a href="/ontologyBrowser.action?<ww:property value="#browseArgs" escape="true"/>">Top of <ww:property value="resource.displayName"/></a></p></ww:if>
<ww:set name="tree" value="new org.json.JSONObject(ajaxResult).toMap()"/>
<ww:if test="#tree.errMsg != null"><p class="errors"><ww:property value="#tree.errMsg" escape="true"/></p></ww:if>
<ww:elseif test="#tree.children == null || #tree.children.isEmpty()"><p>No terms.</p></ww:elseif>
<ww:else>
<ul class="ontologyTerms"><ww:iterator value="#tree.children"><li>
  <ww:if test="linkId == null && accessionId != null"><a href="/do/serve?objId=<ww:property value="accessionId"/>"><ww:property value="content" escape="true"/></a></ww:if>
  <ww:elseif test="linkId != null && hasChildren"><a href="/ontologyBrowser.action?<ww:property value="#browseArgs" escape="true"/>&termId=<ww:property value="linkId"/>"><ww:property value="content" escape="true"/></a></ww:elseif>
  <ww:else><ww:property value="content" escape="true"/></ww:else>
  <ww:if test="linkId != null && accessionId != null"> &ndash; <a href="/do/serve?objId=<ww:property value="accessionId"/>">drug class</a></ww:if>
</li></ww:iterator></ul>
</ww:else>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
