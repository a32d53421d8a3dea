/*
 * Links a retired submission to the submission that replaces it by recording a matching pair of
 * history events. validate loads both by their trimmed ids and rejects a replacing submission that
 * is deleted, or in error after a deletion. It also requires the replaced submission to be RETIRED
 * and the user to have edit privilege on both. execute then adds a REPLACED_BY event, noted with
 * the replacing id, to the retired submission and a REPLACES event, noted with the retired id, to
 * the other. Each event is added only if no such event with the same note exists, and both are
 * saved in one commit.
 */
package org.dramevel.webapp.webwork.submission;

import java.util.Date;

import org.hibernate.Session;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventDataType;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.user.User;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddReplacementEventAction extends BasicAction implements HibernateAware, UserRequired {
  private static final Logger sf_logger = LoggerFactory.getLogger(AddReplacementEventAction.class);
  private String m_replacedById;
  private String m_replacesId;
  private Submission m_replacedBySubmission;
  private Submission m_replacesSubmission;

  /**
   * @return the ID of the submission that replaces the retired submission.
   */
  public String getReplacedById() {
    return m_replacedById;
  }

  /**
   * @param id the string for the ID of the submission.
   */
  public void setReplacedById(String id) {
    // Surrounding whitespace is trimmed, so " ABC " is stored as "ABC"; a null id throws
    // NullPointerException here.
    m_replacedById = id.trim();
  }

  /**
   * @return the ID of the replaced submission.
   */
  public String getReplacesId() {
    return m_replacesId;
  }

  /**
   * @param id the string for the ID of the replaced submission.
   */
  public void setReplacesId(String id) {
    m_replacesId = id.trim();
  }

  @Override
  public void validate() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    // Earlier errors, such as those from parameter conversion, stop validation before any lookup.
    if (hasErrors()) {
      return;
    }

    // see if id is valid
    Session session = getHibernateSession();
    try {
      // Hibernate's load can return an uninitialized proxy, so a missing row may only surface as
      // an exception when getStatus is first called; the catch below reports it as an invalid id.
      m_replacedBySubmission = (Submission) session.load(DbSubmission.class, m_replacedById);
      if (m_replacedBySubmission.getStatus() == SubmissionStatus.DELETED) {
        addFieldError("replacedById", getText("err.cannotReplacedBy"));
      } else if (m_replacedBySubmission.getStatus() == SubmissionStatus.ERROR) {
        // A submission in ERROR is rejected only when the status of its last action event's type
        // is DELETED.
        SubmissionEvent lastActionEvent = SubmissionUtils.getLastActionEvent(m_replacedBySubmission.getHistory());
        if (lastActionEvent.getType().getStatus() == SubmissionStatus.DELETED) {
          addFieldError("replacedById", getText("err.cannotReplacedBy"));
        }
      }
    } catch (Exception ex) {
      sf_logger.error("Could not load the replacedBy submission.", ex);
      // Clearing the reference skips the privilege check below, which needs both submissions
      // loaded.
      m_replacedBySubmission = null;
      addFieldError("replacedById", getText("err.invalidReplacedById"));
    }

    // see if id is valid
    try {
      m_replacesSubmission = (Submission) session.load(DbSubmission.class, m_replacesId);
      if (m_replacesSubmission.getStatus() != SubmissionStatus.RETIRED) {
        // Problems with the replaced submission are action errors, while problems with the
        // replacing one are tied to the "replacedById" field.
        addActionError(getText("err.notRetiredSubmission"));
      }
    } catch (Exception ex) {
      sf_logger.error("Could not load the replaces submission.", ex);
      m_replacesSubmission = null;
      addActionError(getText("err.invalidReplacesId"));
    }

    // does user have privs to edit them?
    if ((m_replacedBySubmission != null) && (m_replacesSubmission != null)){
      User user = getUser();
      if ((!UserUtils.hasEditPrivilege(user, m_replacedBySubmission.getProjects()))
          || (!UserUtils.hasEditPrivilege(user, m_replacesSubmission.getProjects()))){
        addActionError(getText("err.privs"));
      }
    }
  }
  @Override
  public String execute() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start");
    }
    User user = getUser();

    try {
      Session session = getHibernateSession();
      Boolean isExistingEvent = false;

      // Notes are compared ignoring case, so running the action again with the same ids adds no
      // duplicate events.
      for (SubmissionEvent event: m_replacesSubmission.getHistory()) {
        if (event.getType() == SubmissionEventType.REPLACED_BY
          && event.getNote().equalsIgnoreCase(m_replacedById)) {
          isExistingEvent = true;
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("This ReplacedBy event exists already. (replaced_By Id : " + m_replacedById + ")");
          }
          break;
        }
      }

      if (!isExistingEvent) {
        // The event is created in the session and attached to the history before its fields are
        // set; everything is saved by the single commit below.
        SubmissionEvent event = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
        m_replacesSubmission.addHistory(event);
        event.setNote(m_replacedById);
        event.setTimestamp(new Date());
        event.setDataType(SubmissionEventDataType.NONE);
        event.setType(SubmissionEventType.REPLACED_BY);
        event.setSubmitter(user);
      }

      // The flag is reset so the second search starts fresh for the other submission.
      isExistingEvent = false;
      for (SubmissionEvent event: m_replacedBySubmission.getHistory()) {
        if (event.getType() == SubmissionEventType.REPLACES
          && event.getNote().equalsIgnoreCase(m_replacesId)) {
          isExistingEvent = true;
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("This Replaces event exists already. (replaces Id : " + m_replacesId + ")");
          }
          break;
        }
      }

      if (!isExistingEvent) {
        SubmissionEvent ev = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
        m_replacedBySubmission.addHistory(ev);
        ev.setNote(m_replacesId);
        ev.setTimestamp(new Date());
        ev.setDataType(SubmissionEventDataType.NONE);
        ev.setType(SubmissionEventType.REPLACES);
        ev.setSubmitter(user);
      }


      HibernateUtils.commit(session);
      return SUCCESS;
    } catch (Exception ex) {
      sf_logger.error("Could not update submission", ex);
      addActionError(getText("err.default"));
      return INPUT;
    }
  }

}
