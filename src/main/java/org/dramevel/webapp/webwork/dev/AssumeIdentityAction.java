/*
 * Looks up a user by the submitted id through the Hibernate session and, when one is found, stores
 * that user object as the session attribute "pgkbUser". An unknown id or any failure during the
 * lookup returns INPUT with an action error.
 */
package org.dramevel.webapp.webwork.dev;

import org.dramevel.db.user.DbUser;
import org.dramevel.model.user.User;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Assumes the identity of a different user.
 *
 */
public class AssumeIdentityAction extends BasicAction implements HibernateAware, Cancellable
{
  private String m_userId;
  private User m_profile;
  
  
  // Execution
  
  public String execute()
  {
    try
    {
      // Session.get returns null for an id with no row instead of throwing, which is why the null
      // check below is needed to report an unknown user.
      m_profile = (User) getHibernateSession().get(DbUser.class, m_userId);
      if (m_profile == null)
      {
        addActionError(getText("err.userid.notExists"));
        return INPUT;
      }
      setSessionAttribute("pgkbUser", m_profile);
    }
    catch (Exception ex)
    {
      String msg = "Error assuming user identity";
      addActionError(msg, msg, ex, false);
      return INPUT;
    }
    return SUCCESS;
  }

  @Override
  public void cleanupOnCancel()
  {
  }




  /**
   * @return the userId
   */
  public String getUserId()
  {
    return m_userId;
  }

  /**
   * @param userId the userId to set
   */
  public void setUserId(String userId)
  {
    m_userId = userId;
  }

  /**
   * @return the profile
   */
  public User getProfile()
  {
    return m_profile;
  }
}
