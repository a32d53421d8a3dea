<%-- view of ajaxWikitextWikitext (WikitextAction.ajaxWikitext) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax wikitext wikitext</h1>
