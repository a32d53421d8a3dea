<%-- updateGene: the gene edit page (loadUpdateGene.jsp) after the change --%>
<%@ include file="/annotation/loadUpdateGene.jsp" %>
