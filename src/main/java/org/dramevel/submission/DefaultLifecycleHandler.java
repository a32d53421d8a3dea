package org.dramevel.submission;

import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.submission.Submission;

/**
 * A {@link LifecycleHandler} that does no preprocessing.
 *
 */
public class DefaultLifecycleHandler extends AbstractLifecycleHandler {
  /**
   * Holds no fields, so one shared instance serves every caller.
   */
  private static final LifecycleHandler sf_defaultInstance = new DefaultLifecycleHandler();

  /**
   * Gets the global instance of {@link DefaultLifecycleHandler}.
   */
  public static LifecycleHandler getDefaultInstance() {
    return sf_defaultInstance;
  }

  /**
   * Performs nothing.
   */
  @Override
  public void preprocess(Session session, Submission submission) throws PgkbException {
    // do nothing
  }
}
