package org.dramevel.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * An interface used in our application for handling post-load/lazy loading events in Hibernate entities.  If you want
 * to fire events on entities that you've retrieved from disk, implement this interface.  Don't do anything
 * expensive like access external resources.  This is called a lot.  Access to the session is provided so you can
 * perform queries on it.
 *
 */
public interface PostLoadEventHandler {

  /**
   * This is called during the post load event in the Hibernate session.
   * @param session the hibernate session which is in the middle of a transaction
   * @throws HibernateException if there was a problem
   */
  void handlePostLoadEvent(Session session) throws HibernateException;
}
