package org.dramevel.xwork;

import org.hibernate.Session;

/**
 * Interface for action that need a dictionary session.
 */
public interface DictionaryAware
{
  /**
   * The key is this interface's full name plus ".session", so it never collides with
   * HibernateAware's key.
   */
  public static final String KEY_ATTRIB_SESSION = DictionaryAware.class.getName() + ".session";

  public Session getDictionarySession();
  public void setDictionarySession(Session dictionarySession);
}
