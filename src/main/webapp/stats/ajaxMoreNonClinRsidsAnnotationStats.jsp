<%-- view of ajaxMoreNonClinRsidsAnnotationStats (AnnotationStatsAction.ajaxMoreNonClinRsids) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax more non clin rsids annotation stats</h1>
<ww:if test="drugPmidMap != null && drugPmidMap.size > 0"><h3>Drug pmid map</h3><ul class="drugPmidMap"><ww:iterator value="drugPmidMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="drugVarAnnMap != null && drugVarAnnMap.size > 0"><h3>Drug var ann map</h3><ul class="drugVarAnnMap"><ww:iterator value="drugVarAnnMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="duplicateClinicalAnnotations != null && duplicateClinicalAnnotations.size > 0"><h3>Duplicate clinical annotations</h3><ul class="duplicateClinicalAnnotations"><ww:iterator value="duplicateClinicalAnnotations"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="genePmidMap != null && genePmidMap.size > 0"><h3>Gene pmid map</h3><ul class="genePmidMap"><ww:iterator value="genePmidMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="geneVarAnnMap != null && geneVarAnnMap.size > 0"><h3>Gene var ann map</h3><ul class="geneVarAnnMap"><ww:iterator value="geneVarAnnMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="objMap != null && objMap.size > 0"><h3>Obj map</h3><ul class="objMap"><ww:iterator value="objMap"><li><ww:property/></li></ww:iterator></ul></ww:if>
<ww:if test="pmids != null && pmids.size > 0"><h3>Pmids</h3><ul class="pmids"><ww:iterator value="pmids"><li><ww:if test="top instanceof org.dramevel.model.AccessionIdentifier"><a href="<ww:property value="@org.dramevel.webapp.util.WebUtils@buildLink(top, null)"/>"><ww:property value="name"/></a> <ww:property value="accessionId"/></ww:if><ww:else><ww:property/></ww:else></li></ww:iterator></ul></ww:if>
<ww:if test="statistics != null && statistics.size > 0"><h3>Statistics</h3><ul class="statistics"><ww:iterator value="statistics"><li><ww:property/></li></ww:iterator></ul></ww:if>
