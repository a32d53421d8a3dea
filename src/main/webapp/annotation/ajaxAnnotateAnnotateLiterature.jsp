<%-- Fragment of AnnotateLiteratureAction.ajaxAnnotate: the paper is curated and its objects approved --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<p class="message">Saved and approved the objects of <ww:property value="literature.title"/>
  (curated by <ww:property value="literature.curatorId"/>). <a href="<%= request.getContextPath() %>/annotation/annotateLiterature.action?litId=<ww:property value="litId"/>">Reload</a></p>
