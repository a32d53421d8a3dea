package org.dramevel.xwork;

import org.dramevel.model.user.User;

/**
 * Interface for actions that need a User object.
 */
public interface UserAware extends HibernateAware
{
  /**
   * Extends HibernateAware, so implementers must also hold a Hibernate session.
   */
  public User getUser();
  public void setUser(User user);
}
