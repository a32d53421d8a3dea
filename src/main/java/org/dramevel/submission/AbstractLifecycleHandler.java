package org.dramevel.submission;

import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.submission.Submission;

/**
 * An abstract {@link LifecycleHandler} that provides default implementation for some of the methods.
 */
public abstract class AbstractLifecycleHandler implements LifecycleHandler {

  /**
   * This implementation removes any objects that were submitted from the preview Hibernate session.
   */
  @Override
  public void reject(SubmissionContext context, Session previewSession, Submission submission) throws PgkbException {
    // Reject touches only the preview session and passes true as the last flag, where retire
    // passes false.
    LifecycleHelper.deleteObjects(context, previewSession, submission.getSubmissionId(), false, true);
  }


  /**
   * This implementation removes any objects that were submitted from the live Hibernate session and the
   * preview Hibernate session.
   */
  @Override
  public void retire(SubmissionContext context, Session previewSession, Session liveSession, Submission submission)
      throws PgkbException {

    // Retire clears the live session first and then the preview session, with the flag pairs
    // reversed between the two calls.
    LifecycleHelper.deleteObjects(context, liveSession, submission.getSubmissionId(), true, false);

    LifecycleHelper.deleteObjects(context, previewSession, submission.getSubmissionId(), false, false);
  }
}
