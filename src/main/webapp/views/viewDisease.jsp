<%-- view of viewDisease (ViewDiseaseAction.execute): the disease's own data and what it is linked to (objectRelated.jspf) --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<ww:if test="disease != null">
<h1><ww:property value="disease.name" escape="true"/></h1>
<table class="properties">
  <tr><th>Accession id</th><td><ww:property value="disease.accessionId"/></td></tr>
  <tr><th>Name</th><td><ww:property value="disease.name" escape="true"/></td></tr>
  <ww:if test="disease.diseaseSource != null"><tr><th>Source</th><td><ww:property value="disease.diseaseSource.displayName"/></td></tr></ww:if>
</table>
<%@ include file="/WEB-INF/jsp/objectData.jspf" %>
<%@ include file="/WEB-INF/jsp/objectRelated.jspf" %>
<ww:if test="datasets != null && !datasets.isEmpty()"><h3>Datasets</h3><ul class="datasets"><ww:iterator value="datasets"><li><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></li></ww:iterator></ul></ww:if>
</ww:if>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
