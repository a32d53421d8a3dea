/*
 * Adds or removes a submission as an attachment of an accessioned object, in answer to an AJAX
 * call. ajax checks, in order, that a user is signed in, that the operation is present and valid,
 * that the submission exists, that the user may edit the submission's projects, that the accession
 * id exists, and that the object accepts attachments. Every outcome, including failures, is
 * written to m_result as text and returned as "success", so the client reads getResult rather than
 * the result code. On success the session is committed and the result echoes the object.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.AttachmentsAware;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.user.User;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;

public class SubmissionAttachmentAction extends BasicAction implements HibernateAware, UserAware
{
  private String m_submissionId;
  private String m_accessionId;
  private String m_result;
  private String m_operation;
  
  /**
   * valueOf matches names case-sensitively, so only "ADD" and "REMOVE" are accepted; "add" is
   * reported as invalid.
   */
  private enum Operation
  {
    ADD, REMOVE
  }
  
  public void setSubmissionId(String submissionId) 
  {
    m_submissionId = submissionId;
  }
  
  public void setAccessionId(String accessionId)
  {
    m_accessionId = accessionId;
  }
  
  public void setOperation(String operation)
  {
    m_operation = operation;
  }
  
  public String getResult()
  {
    return m_result;
  }
  
  public String ajax()
  {
    User user = getUser();
    if (user == null)
    {
      m_result = getText("ajax.err.signIn");
      return "success";
    }
    if (StringUtils.isEmpty(m_operation))
    {
      m_result = getText("ajax.err.operation.required");
      return "success";
    }
    Operation op;
    try
    {
      op = Operation.valueOf(m_operation);  
    }
    catch (IllegalArgumentException ex)
    {
      List<String> args = Lists.newArrayList();
      args.add(m_operation);
      m_result = getText("ajax.err.operation.invalid", args);
      return "success";
    }
    Session session = getHibernateSession();
    try
    {
      Submission submission = (Submission)session.get(DbSubmission.class, m_submissionId);
      if (submission == null)
      {
        m_result = getText("ajax.err.submissionId.invalid");
        return "success";
      }
      if (!UserUtils.hasEditPrivilege(user, submission.getProjects()))
      {
        m_result = getText("ajax.err.insufficientPrivileges");
        return "success";
      }
      // The identifier row is read first because the object's type decides which concrete class to
      // load next.
      AccessionIdentifier accId = (AccessionIdentifier)session.get(DbAccessionIdentifier.class, m_accessionId);
      if (accId == null)
      {
        m_result = getText("ajax.err.accessionId.invalid");
        return "success";
      }
      // load uses the implementing class for the identifier's object type, with the same id.
      AccessionObject accObj = (AccessionObject)session.load(accId.getObjectType().getImplementingClass(), m_accessionId);
      // Only objects implementing AttachmentsAware can hold attachments; the error names the
      // object type in lower case.
      if (!(accObj instanceof AttachmentsAware))
      {
        List<String> args = Lists.newArrayList();
        args.add(accObj.getObjectType().getDisplayName().toLowerCase());
        m_result = getText("ajax.err.accessionType.invalid", args);
        return "success";
      }
      if (op == Operation.ADD)
      {
        ((AttachmentsAware)accObj).addAttachment(submission);
      }
      else
      {
        ((AttachmentsAware)accObj).removeAttachment(submission);
      }
      // The commit happens after the attachment change, so an earlier return leaves nothing to
      // persist from this call.
      HibernateUtils.commit(session);
      // Success text has the form "id:shortName:name", built from the accession id, the type's
      // short name and the object's name.
      m_result = m_accessionId + ":" + accObj.getObjectType().getShortName() + ":" + accObj.getName();
    }
    catch (Exception ex)
    {
      // String concatenation renders a null exception message as "null".
      m_result = getText("ajax.err.default") + " " + ex.getMessage();
    }
    return "success";
  }
}
