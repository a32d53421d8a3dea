/*
 * Lists every submission whose processing state is flagged as needing processing, for an
 * admin-style queue view. execute() runs one join that returns each state with its submission's
 * current status and type. It fills the list and two maps keyed by submission id, then puts the
 * list on the request. The helper methods format dates and processor details for the page and read
 * the maps that execute() filled.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opensymphony.webwork.ServletActionContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dramevel.api.submission.SubmissionProcessingState;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

public class LoadSubmissionProcessingStates extends BasicAction implements HibernateAware, UserRequired {

  private List<SubmissionProcessingState> m_processingStates = Lists.newArrayList();
  private Map<String, SubmissionType> m_submissionTypes = Maps.newHashMap();
  private Map<String, SubmissionStatus> m_submissionStatus = Maps.newHashMap();
  /**
   * "kk" gives hours 1–24, so midnight prints as 24.
   */
  private SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");


  public List<SubmissionProcessingState> getProcessingStates() {
    return m_processingStates;
  }

  /**
   * Returns the DB Submission's current status.
   */
  public SubmissionStatus getSubmissionStatus(String submissionId) {
    // Returns null for any id not loaded by execute().
    return m_submissionStatus.get(submissionId);
  }

  public SubmissionType getSubmissionType(String submissionId) {
    return m_submissionTypes.get(submissionId);
  }

  public String getDateString(Date date) {
    return m_dateFormat.format(date);
  }


  /**
   * Returns the human-readable status of the given SubmissionProcessingState.
   */
  public String getStatusString(SubmissionProcessingState procState) {
    // A state that is not being processed and has no processor gives an empty string. Otherwise
    // the processor part is appended after a leading space: "w@host/7" becomes " (w @ host (7))",
    // "w@host" becomes " (w @ host)", and "w" becomes " (w)".
    StringBuilder statusBuilder = new StringBuilder();
    if (procState.isBeingProcessed()) {
      if (procState.isBeingSummarizedOnPreview()) {
        statusBuilder.append("Summarizing on preview");
      }
      else if (procState.isBeingSummarizedOnLive()) {
        statusBuilder.append("Summarizing on live");
      }
      else {
        statusBuilder.append("Processing...");
      }
    }

    if (procState.getProcessor() != null) {
      int idx = procState.getProcessor().indexOf("@");
      statusBuilder.append(" (");
      if (idx == -1) {
        statusBuilder.append(procState.getProcessor());
      }
      else {
        statusBuilder.append(procState.getProcessor().substring(0, idx))
          .append(" @ ");
        int idx2 = procState.getProcessor().lastIndexOf("/");
        if (idx2 == -1) {
          statusBuilder.append(procState.getProcessor().substring(idx + 1));
        }
        else {
          statusBuilder.append(procState.getProcessor().substring(idx + 1, idx2))
            .append(" (")
            .append(procState.getProcessor().substring(idx2 + 1))
            .append(")");
        }
      }

      statusBuilder.append(")");
    }

    return statusBuilder.toString();
  }


  public String execute() throws Exception {
    // Each row is an Object[] of {state, status, type}. Sorting by processor and then timestamp
    // groups the queue per processor, oldest first, with the id breaking ties.
    List rez = getHibernateSession().createQuery("select ps, sub.status, sub.type from DbSubmissionProcessingState ps, DbSubmission sub where ps.needsProcessing=? and sub.submissionId = ps.submissionId order by ps.processor asc, ps.timestamp asc, ps.submissionId")
                                  .setBoolean(0, true)
                                  .list();
    SubmissionProcessingState procState;
    for (Object obj : rez) {
      Object[] data = (Object[])obj;
      procState = (SubmissionProcessingState)data[0];

      m_processingStates.add(procState);
      // Maps are keyed by submission id, so a repeated id keeps only the last row's status and
      // type.
      m_submissionStatus.put(procState.getSubmissionId(), (SubmissionStatus)data[1]);
      m_submissionTypes.put(procState.getSubmissionId(), (SubmissionType)data[2]);
    }

    HttpServletRequest httpRequest = ServletActionContext.getRequest();
    // The request can be null outside a servlet call. In that case only the action's getter
    // exposes the list.
    if (httpRequest != null) {
      httpRequest.setAttribute("processingStates", m_processingStates);
    }

    return SUCCESS;
  }
}
