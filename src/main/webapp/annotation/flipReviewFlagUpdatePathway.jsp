<%-- flipReviewFlagUpdatePathway: the pathway edit page (loadUpdatePathway.jsp) after the change, or its errors --%>
<%@ include file="/annotation/loadUpdatePathway.jsp" %>
