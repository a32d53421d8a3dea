<%-- Fragment of EditLiteratureSetAction.remove --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<p class="message">PMID <ww:property value="pmid"/> removed from the literature set <ww:property value="literatureSetId"/>.</p>
