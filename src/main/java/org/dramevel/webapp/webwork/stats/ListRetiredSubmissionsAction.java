/*
 * Builds one display row per project for each retired submission whose history holds a replaced-by
 * event, exposed through getResults. execute runs one Hibernate query, then for each submission
 * joins the notes of its replaced-by events and takes the reason from the note of its last action
 * event. Submissions without projects, or whose only project has id -2, produce no rows. Any
 * exception is recorded as an action error and SUCCESS is still returned, so the page shows
 * whatever rows were built before the failure.
 */
package org.dramevel.webapp.webwork.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.user.Project;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

public class ListRetiredSubmissionsAction extends BasicAction implements HibernateAware
{
  /**
   * One result row holding plain strings; the private constructor means only this action creates
   * rows.
   */
  public static class Data
  {
    private String m_submissionId;
    private String m_project;
    private String m_reason;
    private String m_replacedBy;

    private Data(String submissionId, String project, String reason, String replacedBy)
    {
      m_submissionId = submissionId;
      m_project = project;
      m_reason = reason;
      m_replacedBy = replacedBy;
    }

    public String getSubmissionId() {return m_submissionId;}

    public String getProject() {return m_project;}

    public String getReason() {return m_reason;}

    public String getReplacedBy() {return m_replacedBy;}
  }

  /**
   * Null until execute runs.
   */
  private List<Data> m_results;

  public List<Data> getResults() {return m_results;}

  public String execute()
  {
    try
    {
      // Assigned before the query so getResults returns a list, possibly empty, even when the
      // query throws.
      m_results = new ArrayList<>();
      // The join yields one row per matching history event, so "distinct" keeps a submission with
      // several replaced-by events from being listed more than once.
      List rez = getHibernateSession().createQuery("select distinct sub from DbSubmission as sub " +
              "join sub.history as evt where sub.status=? and evt.type=?")
              .setParameter(0, SubmissionStatus.RETIRED)
              .setParameter(1, SubmissionEventType.REPLACED_BY)
              .list();
      for (Object obj: rez)
      {
        Submission sub = (Submission) obj;
        SubmissionEvent retireEvent = SubmissionUtils.getLastActionEvent(sub.getHistory());
        String replacedBy = "";
        SortedSet<SubmissionEvent> replacedByEvents = SubmissionUtils.getReplacedByEvents(sub.getHistory());
        // Notes are joined with ", " in the sorted set's order: notes "A" and "B" give "A, B", and
        // no events leave the empty string.
        if (replacedByEvents != null && replacedByEvents.size() > 0)
        {
          StringBuilder replacedByBuf = new StringBuilder();
          for (SubmissionEvent ev: replacedByEvents)
          {
            if (replacedByBuf.length() > 0)
            {
              replacedByBuf.append(", ");
            }
            replacedByBuf.append(ev.getNote());
          }
          replacedBy = replacedByBuf.toString();
        }
        // Each project of the submission gets a row carrying the same id, reason and replaced-by
        // text.
        if (sub.getProjects() != null && !isPgkbOnly(sub))
        {
          // each project gets a new row
          for (Project project: sub.getProjects())
          {
            m_results.add(new Data(sub.getSubmissionId(), project.getNickname(), retireEvent.getNote(), replacedBy));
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

  /**
   * True only when there is exactly one project and its id is -2; a submission holding that
   * project alongside others is still listed, with a row for it too.
   */
  private boolean isPgkbOnly(Submission sub)
  {
    return sub.getProjects() != null && sub.getProjects().size() == 1 &&
            sub.getProjects().first().getId() == -2;
  }
}
