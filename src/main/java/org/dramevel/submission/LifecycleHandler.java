package org.dramevel.submission;

import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.submission.Submission;

/**
 * This handler class is used to handle events that occur during a {@link Submission}'s lifecycle.
 *
 * @see Submission
 */
public interface LifecycleHandler {

  /**
   * Preprocesses the given {@link Submission}.
   * @param session the Hibernate session to use
   * @param submission the {@link Submission} to preprocess.
   */
  void preprocess(Session session, Submission submission)
      throws PgkbException;

  /**
   * This is called when the given {@link Submission} gets rejected.
   * @param context the {@link SubmissionContext}.
   * @param previewSession the Hibernate session linked to the preview database.
   * @param submission the {@link Submission} to update
   */
  void reject(SubmissionContext context, Session previewSession, Submission submission)
      throws PgkbException;

  /**
   * This method is called when the given {@link Submission} is retired.
   *
   * @param context the {@link SubmissionContext}.
   * @param previewSession the Hibernate session linked to the preview database.
   * @param liveSession the Hibernate session linked to the live database.
   * @param submission the {@link Submission} to be retired.
   */
  void retire(SubmissionContext context, Session previewSession, Session liveSession, Submission submission)
      throws PgkbException;
}
