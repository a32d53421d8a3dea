/*
 * Lists submissions that are still in an unfinished status and whose latest relevant activity is
 * more than 180 days old, giving for each the first project's nickname, the submission id, the
 * event type and the event time. execute selects the distinct ids in five statuses, loads each
 * submission, skips those with no projects or for which isPgkbOnly is true, and then checks the
 * history. If the newest event is older than the cutoff, it is reported; otherwise the newest
 * user-initiated event decides.
 */
package org.dramevel.webapp.webwork.stats;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.dramevel.db.submission.DbSubmission;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class ListAbandonedSubmissionsAction extends BasicAction implements HibernateAware
{
  private List<Data> m_results;

  /**
   * A read-only result row that only execute can build, because the constructor is private.
   */
  public static class Data
  {
    private String m_project;
    private String m_submissionId;
    private String m_lastUserEvent;
    private Date m_lastUserUpdatedDate;

    private Data(String project, String submissionId, String eventName, Date lastDate)
    {
      m_submissionId = submissionId;
      m_project = project;
      m_lastUserEvent = eventName;
      m_lastUserUpdatedDate = lastDate;
    }

    public String getSubmissionId()
    {
      return m_submissionId;
    }

    public String getProject()
    {
      return m_project;
    }

    public String getLastUserEvent()
    {
      return m_lastUserEvent;
    }

    public Date getLastUserUpdatedDate()
    {
      return m_lastUserUpdatedDate;
    }
  }

  public List<Data> getResults()
  {
    return m_results;
  }

  @Override
  public String execute()
  {
    try
    {
      m_results = Lists.newArrayList();
      // 180 days in milliseconds
      long sixMonths = (1000L*60*60*24*180);
      // The value is 180 × 86,400,000 = 15,552,000,000 ms. The 1000L literal makes the product
      // long, because in int arithmetic it would overflow.
      Date cutoff = new Date(System.currentTimeMillis() - sixMonths);
      // The five statuses are bound by position, and distinct gives one id per submission.
      List rez = getHibernateSession().createQuery("select distinct sub.submissionId from DbSubmission sub where sub.status in (?, ?, ?, ?, ?)")
          .setParameter(0, SubmissionStatus.PROCESSING)
          .setParameter(1, SubmissionStatus.PREPROCESSING)
          .setParameter(2, SubmissionStatus.AWAITING_APPROVAL)
          .setParameter(3, SubmissionStatus.ERROR)
          .setParameter(4, SubmissionStatus.UNKNOWN).list();
      for (Object obj : rez)
      {
        Submission sub = (DbSubmission)getHibernateSession().get(DbSubmission.class, (String)obj);
        // Submissions with no projects are skipped before first() is called on the project set.
        if (!sub.getProjects().isEmpty() && !isPgkbOnly(sub))
        {
          // The code treats the last element of the history as the newest event.
          Object[] history = sub.getHistory().toArray();
          // When even the newest event is older than the cutoff, the submission is reported with
          // that event, whether or not a user started it.
          if (((SubmissionEvent)history[(sub.getHistory().size() -1 )]).getTimestamp().before(cutoff))
          {
            SubmissionEvent event = (SubmissionEvent)history[(sub.getHistory().size() - 1 )];
            m_results.add(new Data(sub.getProjects().first().getNickname(), sub.getSubmissionId(), event.getType().toString(), event.getTimestamp()));
          }
          else
          {
            // Otherwise the newest user-initiated event decides. The walk includes index 0.
            for (int x=sub.getHistory().size()-1; x>=0; x--)
            {
              // go from the end and find the first user event
              SubmissionEvent event = (SubmissionEvent)history[x];
              // Stops at the newest user-initiated event. A submission whose history has no such
              // event is not listed.
              if (event.getType().isUserInitiated())
              {
                // A recent user event keeps the submission off the list, because the break ends
                // the search either way.
                if (event.getTimestamp().before(cutoff))
                {
                  m_results.add(new Data(sub.getProjects().first().getNickname(), sub.getSubmissionId(), event.getType().toString(), event.getTimestamp()));
                }
                break;
              }
            }
          }
        }
      }
    }
    catch (Exception ex)
    {
      String msg = "Error getting results";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

  private boolean isPgkbOnly(Submission sub)
  {
    // True only for exactly one project whose id equals -2L; a null project set gives false.
    return sub.getProjects() != null && sub.getProjects().size() == 1 && sub.getProjects().first().getId() == -2L;
  }
}
