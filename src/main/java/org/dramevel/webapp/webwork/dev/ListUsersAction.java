/*
 * Lists users, optionally restricted to one UserStatus. execute selects the id, name and status of
 * each matching user. loadComments and loadReferrals also join each user to its profile, keep only
 * users whose request reason or referral source is set, and record that text per user id for
 * getRelatedInfo. Each method builds new DbUser objects from the selected columns and publishes
 * the set and the filter as request attributes.
 */
package org.dramevel.webapp.webwork.dev;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.hibernate.Query;
import org.dramevel.db.user.DbUser;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserStatus;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * This class retrieves a list of system users.
 */
public class ListUsersAction extends BasicAction implements HibernateAware, UserRequired
{
  private UserStatus m_statusFilter;
  /**
   * Sorted by the natural ordering of User and shared by all three loading methods of this action
   * instance.
   */
  private SortedSet<User> m_users = Sets.newTreeSet();
  /**
   * Maps a user id to its request reason or referral text; execute never fills it, so
   * getRelatedInfo returns null after execute.
   */
  private Map<String, String> m_relatedInfo = Maps.newHashMap();
  
  
  /**
   * Filter.
   */
  public UserStatus getStatusFilter()
  {
    return m_statusFilter;
  }
  
  public void setStatusFilter(UserStatus statusFilter)
  {
    m_statusFilter = statusFilter;
  }
  
  
  /**
   * Users.
   */
  public SortedSet<User> getUsers()
  {
    return m_users;
  }
  
  
  /**
   * For a specific user.  Retrieved via {@link #loadComments} or {@link #loadReferrals}.
   */
  public String getRelatedInfo(User user)
  {
    // Example: after loadComments, a user whose profile gives "teaching" as the request reason
    // gets "teaching"; users absent from the map get null.
    return m_relatedInfo.get(user.getUserId());
  }
  
  
  /**
   * Default.
   */
  public String execute()
  {
    try
    {
      Query query;
      // A null filter selects users of every status.
      if (m_statusFilter != null)
      {
        query = getHibernateSession()
            .createQuery("select usr.userId, usr.name, usr.status from DbUser as usr where usr.status = ?")
            .setParameter(0, m_statusFilter);
      }
      else
      {
        query = getHibernateSession().createQuery("select usr.userId, usr.name, usr.status from DbUser as usr");
      }
      List rez = query.list();
      for (Object obj : rez)
      {
        Object[] data = (Object[])obj;
        // Only the three selected columns are set on these new, unsaved objects; other User
        // properties keep their defaults.
        User user = new DbUser();
        user.setUserId((String)data[0]);
        user.setName((String)data[1]);
        user.setStatus((UserStatus)data[2]);
        m_users.add(user);
      }
      setRequestAttribute("users", m_users);
      setRequestAttribute("statusFilter", m_statusFilter);
    }
    catch (Exception ex)
    {
      // Failures are recorded as action errors and SUCCESS is still returned, with whatever users
      // were added before the failure.
      addActionError(ex);
    }
    return SUCCESS;
  }
  
  
  /**
   * Load comment specifically
   */
  public String loadComments()
  {
    try
    {
      Query query;
      if (m_statusFilter != null)
      {
        // The profile join drops users without a DbProfile row or with a null request reason.
        query = getHibernateSession()
            .createQuery("select user.userId, user.name, user.status, profile.requestReason from DbUser user, DbProfile profile where user.status = ? and user.userId = profile.userId and profile.requestReason is not null");
        query.setParameter(0, m_statusFilter);
      }
      else
      {
        query = getHibernateSession()
            .createQuery("select user.userId, user.name, user.status, profile.requestReason from DbUser user, DbProfile profile where user.userId = profile.userId and profile.requestReason is not null");
      }
      List rez = query.list();
      for (Object obj : rez)
      {
        Object[] data = (Object[])obj;
        User user = new DbUser();
        user.setUserId((String)data[0]);
        user.setName((String)data[1]);
        user.setStatus((UserStatus)data[2]);
        m_users.add(user);
        // The user id is the key, so getRelatedInfo finds the text from any User carrying the same
        // id.
        m_relatedInfo.put(user.getUserId(), (String)data[3]);
      }
      setRequestAttribute("users", m_users);
      setRequestAttribute("statusFilter", m_statusFilter);
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
    return SUCCESS;
  }
  
  
  /**
   * Load referral specifically
   */
  public String loadReferrals()
  {
    try
    {
      Query query;
      if (m_statusFilter != null)
      {
        // Same join as loadComments, filtering on referredFrom instead of requestReason.
        query = getHibernateSession()
            .createQuery("select user.userId, user.name, user.status, profile.referredFrom from DbUser user, DbProfile profile where user.status = ? and user.userId = profile.userId and profile.referredFrom is not null");
        query.setParameter(0, m_statusFilter);
      }
      else
      {
        query = getHibernateSession()
            .createQuery("select user.userId, user.name, user.status, profile.referredFrom from DbUser user, DbProfile profile where user.userId = profile.userId and profile.referredFrom is not null");
      }
      List rez = query.list();
      for (Object obj : rez)
      {
        Object[] data = (Object[])obj;
        User user = new DbUser();
        user.setUserId((String)data[0]);
        user.setName((String)data[1]);
        user.setStatus((UserStatus)data[2]);
        m_users.add(user);
        m_relatedInfo.put(user.getUserId(), (String)data[3]);
      }
      setRequestAttribute("users", m_users);
      setRequestAttribute("statusFilter", m_statusFilter);
    }
    catch (Exception ex)
    {
      addActionError(ex);
    }
    return SUCCESS;
  }
}
