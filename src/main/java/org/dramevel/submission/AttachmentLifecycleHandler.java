package org.dramevel.submission;

import java.util.Date;

import org.hibernate.Session;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.util.SubmissionUtils;

/**
 * This class records upload and summary events when a submission's files are submitted.
 */
public class AttachmentLifecycleHandler extends AbstractLifecycleHandler {
  /**
   * Holds no fields, so one shared instance serves every caller.
   */
  private static final LifecycleHandler sf_defaultInstance = new AttachmentLifecycleHandler();

  /**
   * Gets the global instance of {@link AttachmentLifecycleHandler}.
   */
  public static LifecycleHandler getDefaultInstance() {
    return sf_defaultInstance;
  }

  /**
   * Adds upload and summary events to the submission's history when its files have just been submitted.
   */
  @Override
  public void preprocess(Session session, Submission submission) throws PgkbException {

    // Events are added only right after a submit or resubmit, XML or not. Any other last action
    // leaves the history and session untouched.
    SubmissionEventType lastActionEventType = SubmissionUtils.getLastActionEvent(submission.getHistory()).getType();

    // only when submitting the file, should we set the timestamp
    if (lastActionEventType == SubmissionEventType.NON_XML_SUBMITTED ||
        lastActionEventType == SubmissionEventType.NON_XML_RESUBMITTED ||
        lastActionEventType == SubmissionEventType.SUBMITTED ||
        lastActionEventType == SubmissionEventType.RESUBMITTED) {


      // The new events take their submitter from the last submission event, which need not be the
      // last action event.
      SubmissionEvent lastSubmissionEvent = SubmissionUtils.getLastSubmissionEvent(submission.getHistory());

      // create the upload event
      SubmissionEvent evt = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      evt.setSubmitter(lastSubmissionEvent.getSubmitter());
      evt.setType(SubmissionEventType.UPLOADED_TO_PREVIEW);
      evt.setTimestamp(new Date());

      // The upload event is added before the summary event so that the history keeps that order.
      submission.addHistory(evt);

      // create the summary event
      evt = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      evt.setSubmitter(lastSubmissionEvent.getSubmitter());
      evt.setType(SubmissionEventType.SUMMARIZED_ON_PREVIEW);
      evt.setTimestamp(new Date());

      submission.addHistory(evt);

      // Commits only when events were added.
      HibernateUtils.commit(session);
    }
  }
}
