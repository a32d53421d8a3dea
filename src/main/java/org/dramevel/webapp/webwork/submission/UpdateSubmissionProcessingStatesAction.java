/*
 * Edits a submission's processing-state record by moving its timestamp relative to the other
 * pending records, meaning those with needsProcessing true and no notes. execute sets
 * needsProcessing for the state found by submission id, and may move its timestamp one second
 * before the earliest pending one (High) or after the latest (Low). prioritize moves the state
 * with the given record id before the earliest pending one. reset clears notes and processor, then
 * does the same. validate requires the DRAMEVEL_DEV privilege. Each path commits and reports
 * exceptions as action errors.
 */
package org.dramevel.webapp.webwork.submission;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.submission.SubmissionProcessingState;
import org.dramevel.db.submission.DbSubmissionProcessingState;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSubmissionProcessingStatesAction extends BasicAction
  implements UserRequired, HibernateAware
{
  private static final Logger sf_logger = LoggerFactory.getLogger(UpdateSubmissionProcessingStatesAction.class);

  /**
   * Stays -1 until setStateId is called; prioritize and reset look the record up by this id.
   */
  private long m_submissionProcessingStateId = -1;
  private String m_submissionId;
  private boolean m_needsProcessing;
  private String m_priority;
  
  public String getSubmissionId() { return m_submissionId; }
  /**
   * Null or empty input keeps the previous value; otherwise the id is trimmed and upper-cased, so
   * " ab12 " becomes "AB12".
   */
  public void setSubmissionId(String submissionId) { if(StringUtils.isNotEmpty(submissionId)) m_submissionId = submissionId.trim().toUpperCase(); }
  
  public void setNeedsProcessing(boolean need) { m_needsProcessing = need; }
  public void setPriority(String priority) { m_priority = priority; }
  
  public void setStateId(long id) { m_submissionProcessingStateId = id; }

  public void validate()
  {
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Validating");
    }
    User user = getUser();
    if (!UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV))
    {
      addActionError(getText("err.privs"));
    }
  }
  
  public String prioritize()
  {
    try
    {
      Session session = getHibernateSession();
      List rez = session.createQuery("select min(ps.timestamp) from DbSubmissionProcessingState ps" +
      " where ps.needsProcessing=? and ps.notes is null")
      .setBoolean(0, true)
      .list();
      // An aggregate over zero rows gives a single null row, so both cases mean there is no
      // pending state to go ahead of.
      if (rez.isEmpty() || rez.get(0) == null)
      {
        throw new ResourceNotFoundException("No submissions needing processing");
      }
      SubmissionProcessingState sps = (SubmissionProcessingState)session.get(DbSubmissionProcessingState.class, m_submissionProcessingStateId);
      Date minTimestamp = (Date)rez.get(0);
      // One second earlier than the earliest pending time, so 10:00:00 becomes 09:59:59.
      minTimestamp = new Date(minTimestamp.getTime() - 1000);
      sps.setTimestamp(minTimestamp);
      HibernateUtils.commit(session);
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
    return "success";
  }
  
  public String reset()
  {
    try
    {
      Session session = getHibernateSession();
      SubmissionProcessingState sps = (SubmissionProcessingState)session.get(DbSubmissionProcessingState.class, m_submissionProcessingStateId);
      sps.setNotes(null);
      sps.setProcessor(null);
      Date minTimestamp;
      List rez = session.createQuery("select min(ps.timestamp) from DbSubmissionProcessingState ps" +
      " where ps.needsProcessing=? and ps.notes is null")
      .setBoolean(0, true)
      .list();
      // Unlike prioritize, having no pending rows is not an error here; the current time is used
      // instead.
      if (!rez.isEmpty() && rez.get(0) != null) {
        minTimestamp = (Date)rez.get(0);
        minTimestamp = new Date(minTimestamp.getTime() - 1000);
      } else {
        minTimestamp = new Date();
      }
      sps.setTimestamp(minTimestamp);
      HibernateUtils.commit(session);
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
    return "success";
  }

  public String execute()
  {
    try
    {
      Session session = getHibernateSession();
      List rez = session.createQuery("from DbSubmissionProcessingState ps where ps.submissionId = ?")
          .setString(0, m_submissionId)
          .list();
      // An unknown submission id returns "input" before anything is changed or committed.
      if (rez.size() == 0) 
      {
        addActionError("The submission Id is invalid. (" + m_submissionId + ")");
        return "input";
      }
      // If several records share the submission id, only the first returned is updated.
      SubmissionProcessingState sps = (SubmissionProcessingState)rez.get(0);
      sps.setNeedsProcessing(m_needsProcessing);
      // The priority is matched case-insensitively; any other value, including null, leaves the
      // timestamp untouched.
      if ("High".equalsIgnoreCase(m_priority)) {
        List rezHigh = session.createQuery("select min(ps.timestamp) from DbSubmissionProcessingState ps" +
                " where ps.needsProcessing=? and ps.notes is null")
                .setBoolean(0, true)
                .list();
        Date minTimestamp = (Date)rezHigh.get(0);
        // A null minimum means no pending rows, so the current time is used.
        minTimestamp = minTimestamp != null ? new Date(minTimestamp.getTime() - 1000) : new Date();
        sps.setTimestamp(minTimestamp);
      } else if ("Low".equalsIgnoreCase(m_priority)) {
        List rezLow = session.createQuery("select max(ps.timestamp) from DbSubmissionProcessingState ps" +
                " where ps.needsProcessing=? and ps.notes is null")
                .setBoolean(0, true)
                .list();
        Date maxTimestamp = (Date)rezLow.get(0);
        // One second after the latest pending time, so 10:00:00 becomes 10:00:01, or the current
        // time when nothing is pending.
        maxTimestamp = maxTimestamp != null ? new Date(maxTimestamp.getTime() + 1000) : new Date();
        sps.setTimestamp(maxTimestamp);
      }
      HibernateUtils.commit(session);
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
    // Takes the redirect result whenever a redirect target is set, even if an error was added
    // above.
    if (getRedirect() != null)
    {
      return "redirect";
    }
    else
    {
      return "success";
    }
  }

}
