package org.dramevel.xwork;

import org.hibernate.Session;

/**
 * Interface for action that need a hibernate session.
 */
public interface HibernateAware
{
  /**
   * The key is this interface's full name plus ".session", so it differs from DictionaryAware's
   * key.
   */
  public static final String KEY_ATTRIB_SESSION = HibernateAware.class.getName() + ".session";

  public Session getHibernateSession();
  public void setHibernateSession(Session hibernateSession);
}
