package org.dramevel.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * An interface used in our application for handling delete events in Hibernate entities.  If you want to delete
 * things from non-primary data sources (like an index), you can do it this way.
 * 
 */
public interface DeleteEventHandler {

  /**
   * This is called during the delete() method in the Hibernate session.
   * @param session the hibernate session which is in the middle of a transaction
   * @throws HibernateException if there was a problem deleting
   */
  void handleDeleteEvent(Session session) throws HibernateException;
}
