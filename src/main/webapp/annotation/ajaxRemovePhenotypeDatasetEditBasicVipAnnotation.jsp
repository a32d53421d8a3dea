<%-- view of ajaxRemovePhenotypeDatasetEditBasicVipAnnotation (EditBasicVipAnnotationAction.ajaxRemovePhenotypeDataset) --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %>
<h1>Ajax remove phenotype dataset edit basic vip annotation</h1>
