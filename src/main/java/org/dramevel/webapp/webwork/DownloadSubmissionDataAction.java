/*
 * Streams the stored data of one submission event chosen by id. The download is named after the
 * event's data description or, when there is none, after the parent submission id.
 */
package org.dramevel.webapp.webwork;

import java.io.InputStream;

import org.hibernate.Session;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Downloads the data of a submission event.
 */
public class DownloadSubmissionDataAction extends BasicAction implements HibernateAware, UserRequired {
  private long m_submissionEventId;
  private SubmissionEvent m_event;
  /**
   * Stays text/plain unless execute finds an extension in the description.
   */
  private String m_contentType = "text/plain";
  private String m_filename;


  public DownloadSubmissionDataAction() {
  }


  public void setSubmissionEventId(long submissionEventId) {
    m_submissionEventId = submissionEventId;
  }


  /**
   * Reads from the event that execute loaded, so execute must have returned SUCCESS first.
   */
  public InputStream getInputStream() throws PgkbException {
    return m_event.getData();
  }

  public String getContentType() {
    return m_contentType;
  }
  
  public String getFilename() {
    return m_filename;
  }
  
  
  public String execute() {
    Session session = getHibernateSession();
    m_event = (SubmissionEvent)session.get(DbSubmissionEvent.class, Long.valueOf(m_submissionEventId));
    if (m_event != null) {
      m_filename = m_event.getDataDescription();
      if (m_filename != null) {
        int idx = m_filename.lastIndexOf(".");
        if (idx != -1) {
          // The substring keeps the dot, so "upload.xml" looks up the key "mime.xml".
          m_contentType = getText("mime" + m_filename.substring(idx));
        }
      } else {
        // With no description, the file is named after the owning submission and keeps the
        // text/plain type.
        m_filename = m_event.getParent().getSubmissionId();
      }
      return SUCCESS;
    } else {
      addActionError("Error loading submission event", null, null, true);
      return ERROR;
    }
  }
  
}
