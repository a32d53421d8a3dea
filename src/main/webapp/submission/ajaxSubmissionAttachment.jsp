<%@ page contentType="text/plain; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib uri="webwork" prefix="ww" %><%--
  SubmissionAttachmentAction.ajax: "accessionId:type:name" when the attachment was added or removed, else the message --%><ww:property value="result" escape="false"/>
