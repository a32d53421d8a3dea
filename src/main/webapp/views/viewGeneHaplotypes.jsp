<%-- view of viewGeneHaplotypes (ViewGeneHaploytpes.execute): the haplotype table of the gene (request
     data myObj): a row per haplotype, a column per variant (fingerprint), the allele in each cell,
     tag SNP cells marked --%>
<%@ include file="/WEB-INF/jsp/header.jspf" %>
<h1>Haplotypes<ww:if test="#request.myObj != null"> of <a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(#request.myObj, null)"/>"><ww:property value="#request.myObj.symbol" escape="true"/></a></ww:if></h1>
<ww:if test="rows.isEmpty()"><p>No haplotypes.</p></ww:if>
<ww:else>
<table class="list haplotypes">
  <tr><th>Haplotype</th><ww:iterator value="columns"><th><ww:if test="startsWith('rs')"><a href="/rsid/<ww:property/>"><ww:property/></a></ww:if><ww:else><ww:property escape="true"/></ww:else></th></ww:iterator></tr>
  <ww:iterator value="rows"><ww:set name="hapRow" value="name.trim()"/><tr>
    <th><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name" escape="true"/></a></th>
    <ww:iterator value="columns"><ww:set name="hapCell" value="#hapRow + top"/><ww:if test="tagSnps.contains(#hapCell)"><td class="tagSnp"><strong><ww:property value="cells[#hapCell]" escape="true"/></strong> (tag SNP)</td></ww:if><ww:else><td><ww:property value="cells[#hapCell]" escape="true"/></td></ww:else></ww:iterator>
  </tr></ww:iterator>
</table>
</ww:else>
<%@ include file="/WEB-INF/jsp/footer.jspf" %>
