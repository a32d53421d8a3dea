/*
 * Builds a per-project overview table of submissions for display. execute loads the project and
 * its submissions, then turns each submission's event history into a Data row. A row holds the
 * formatted submission and last-action times, the last action, the latest comment, and retirement
 * details when the data was removed. The project id and optional start date must be set before
 * execute runs. Any failure is logged and shown as an action error, yet the result is still
 * "success" so the page renders with whatever rows were built.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.db.user.DbProject;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.LoggerFactory;

public class ProjectSubmissionsOverviewAction extends BasicAction implements HibernateAware, UserAware
{
  /**
   * Replaced with a fresh list at the start of each execute; holds one row per submission that
   * passes the start-date filter.
   */
  private List<Data> m_results;
  /**
   * Optional lower bound on the last submission time; null disables the filter.
   */
  private Date m_startDate;
  private long m_projectId;
  private Project m_project;
  
  /**
   * One display row with values already rendered to strings; the retirement reason and replacement
   * list are "" unless the last action removed retired data.
   */
  public static class Data
  {
    private String m_submissionId;
    private SubmissionType m_submissionType;
    private String m_dateSubmitted;
    private String m_dateOfLastAction;
    private SubmissionEventType m_lastAction;
    private String m_lastComment;
    private String m_reasonForRetirement;
    private String m_replacedBy;

    private Data(String submissionId, SubmissionType submissionType, String dSubmitted, String dLastAction, 
        SubmissionEventType lastAction, String lastComment, String reason, String replacedBy) 
    {
      m_submissionId = submissionId;
      m_submissionType = submissionType;
      m_dateSubmitted = dSubmitted;
      m_dateOfLastAction = dLastAction;
      m_lastAction = lastAction;
      m_lastComment = lastComment;
      m_reasonForRetirement = reason;
      m_replacedBy = replacedBy;
    }
    public String getSubmissionId()
    {
      return m_submissionId;
    }
    public SubmissionType getSubmissionType(){
    	return m_submissionType;
    }
    public String getDateSubmitted()
    {
      return m_dateSubmitted;
    }
    public String getDateOfLastAction()
    {
      return m_dateOfLastAction;
    }
    public SubmissionEventType getLastAction()
    {
      return m_lastAction;
    }
    public String getLastComment()
    {
      return m_lastComment;
    }
    public String getReason()
    {
      return m_reasonForRetirement;
    }
    public String getReplacedBy()
    {
      return m_replacedBy;
    }
  }
  
  public void setPId(long id) 
  {
    m_projectId = id;
  }
  
  public Project getProject() 
  {
    return m_project;
  }

  public Date getStartDate() {
    return m_startDate;
  }

  public void setStartDate(Date date) {
    m_startDate = date;
  }
  
  public List<Data> getResults() 
  {
    return m_results;
  }

  public String execute()
  {
    try
    {
      m_results = Lists.newArrayList();
      Session session = getHibernateSession();
      // Hibernate's load may hand back an uninitialised proxy, so a missing project may only
      // surface when the view touches it.
      m_project = (Project)session.load(DbProject.class, m_projectId);
      // Positional parameter 0 is the project id; the join keeps only submissions whose projects
      // collection contains that project.
      List rez = session.createQuery("select sub from DbSubmission as sub join sub.projects as proj where proj.id=?")
          .setLong(0, m_projectId)
          .list();
      
      // Short date and time style, in the signed-in user's locale or the JVM default locale when
      // there is no user.
      DateFormat dateFormat;
      if (getUser() != null) {
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getUser().getLocale());
      } else {
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
      }
      
      for (Object obj : rez) 
      {
        Submission sub = (Submission)obj;
        // The backward comment scan below treats the last element in this set's sort order as the
        // most recent event.
        SortedSet history = sub.getHistory();
        
        // Filtering uses the last submission event's time, and before is strict. With a start of
        // 10 Mar, a submission last sent on 9 Mar is skipped, while one sent exactly at the start
        // time is kept.
        Date dateSubmitted = SubmissionUtils.getLastSubmissionEvent(history).getTimestamp();
        if (m_startDate != null && dateSubmitted.before(m_startDate)) {
          continue;
        }
        SubmissionEvent lastActionEvent = SubmissionUtils.getLastActionEvent(history);
        String reasonForRetirement = "";
        String replacedBy = "";
        // Retirement details are looked up only for RETIRED_DATA_REMOVED; every other last action
        // keeps both fields as "".
        if (lastActionEvent.getType() == SubmissionEventType.RETIRED_DATA_REMOVED) {
          SubmissionEvent retireEvent = SubmissionUtils.getRetireEvent(sub.getHistory());
          reasonForRetirement = retireEvent.getNote();
          SortedSet<SubmissionEvent> replacedByEvents = SubmissionUtils.getReplacedByEvents(history);
          // Several replacement notes are joined in set order with ", ", so notes A and B become
          // "A, B".
          if (replacedByEvents != null && replacedByEvents.size() > 0) 
          {
            StringBuilder replacedByBuf = new StringBuilder();
            for (SubmissionEvent ev : replacedByEvents)
            {
              if (replacedByBuf.length() > 0) {
                replacedByBuf.append(", ");
              }
              replacedByBuf.append(ev.getNote());
            }
            replacedBy = replacedByBuf.toString();
          }
        }

        // Walks the history from the end; the first COMMENT met wins, and "" remains if there is
        // none.
        String lastComment = "";
        if (history != null && history.size() > 0)
        {
          Object[] events = history.toArray();
          for (int x = history.size() - 1; x >= 0; x--)
          {
            SubmissionEvent event = (SubmissionEvent)events[x];
            if (event.getType() == SubmissionEventType.COMMENT)
            {
              lastComment = event.getNote();
              break;
            }
          }
        }
        m_results.add(new Data(sub.getSubmissionId(), 
            sub.getType(), 
            dateFormat.format(dateSubmitted), 
            dateFormat.format(lastActionEvent.getTimestamp()),
            lastActionEvent.getType(),
            lastComment,
            reasonForRetirement,
            replacedBy));
      }
    }
    catch (Exception ex)
    {
      // Rows added before the exception stay in m_results, so the page can show a partial list
      // next to the error.
      LoggerFactory.getLogger(ProjectSubmissionsOverviewAction.class).error("Error getting results", ex);
      addActionError(getText("err.default"));
    }
    return "success";
  }
  
}
