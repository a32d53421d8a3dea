package org.dramevel.hibernate;

import org.hibernate.Session;

/**
 * An interface used in our application for handling post commit events in Hibernate entities.  Implement it if you
 * want to do work after an insert or update has been committed.
 *
 */
public interface PostCommitEventHandler {

  /**
   * This is called during the post commit event in the Hibernate session.
   * 
   * @param session the hibernate session
   */
  void handlePostCommitEvent(Session session);
}
