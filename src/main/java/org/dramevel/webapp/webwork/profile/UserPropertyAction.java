package org.dramevel.webapp.webwork.profile;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.dramevel.api.user.UserProperty;
import org.dramevel.api.user.UserPropertyType;
import org.dramevel.db.user.DbUserProperty;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles adding and removal of user properties for the logged in user.
 */
public class UserPropertyAction extends BasicAction implements HibernateAware, UserRequired {

  private static final Logger sf_logger = LoggerFactory.getLogger(UserPropertyAction.class);
  private UserPropertyType m_type;
  private String m_value;

  public void setType(UserPropertyType type) {
    m_type = type;
  }

  public void setValue(String value) {
    m_value = value;
  }

  /**
   * Tries to add a user property to the current user.
   * If the given property already exists, no duplicate is created.
   * If the type/value is not specified nothing is done.
   * @return <code>ajaxResult</code> if successful, otherwise the result of {@code ajaxError}.
   */
  public String ajaxAdd() {
    // A null type or blank value is a silent no-op that still reports "ajaxResult".
    if (m_type != null && !StringUtils.isBlank(m_value)) {
      try {
        Query query = buildLookupQuery();
        // Adds only when no row with the same user, type and value exists, so repeated adds create
        // no duplicates.
        if (query.iterate().hasNext()) {
          // pre-existing user property
          return "ajaxResult";
        }

        UserProperty prop = new DbUserProperty();
        prop.setUserId(getUser().getUserId());
        prop.setType(m_type);
        prop.setValue(m_value);
        getHibernateSession().save(prop);
        // Committed immediately, since each AJAX call is its own unit of work.
        HibernateUtils.commit(getHibernateSession());
        return "ajaxResult";
      } catch (Exception ex) {
        sf_logger.error("Error adding user property", ex);
        return ajaxError(ex);
      }
    }
    return "ajaxResult";
  }

  /**
   * Builds a query based off the current user and the given type and value.
   * @return query to find the user property.
   */
  private Query buildLookupQuery() {
    // Positional parameters: user id, then type, then value; the setters below must keep this
    // order.
    Query query = getHibernateSession().createQuery("from DbUserProperty p where " +
        "p.userId = ? and p.type = ? and p.value = ?");
    query.setString(0, getUser().getUserId());
    query.setParameter(1, m_type);
    query.setString(2, m_value);

    return query;
  }

  /**
   * Tries to remove a user property from the current user.
   * If the given property does not exist, nothing is done.
   * If the type/value is not specified nothing is done.
   * @return <code>ajaxResult</code> if successful, otherwise the result of {@code ajaxError}.
   */
  public String ajaxRemove() {
    if (m_type != null && !StringUtils.isBlank(m_value)) {
      try {
        Query query = buildLookupQuery();
        Iterator it = query.iterate();
        if (it.hasNext()) {
          // Deletes only the first matching row.
          getHibernateSession().delete(it.next());
          HibernateUtils.commit(getHibernateSession());
        }
        return "ajaxResult";
      } catch (Exception ex) {
        sf_logger.error("Error deleting user property", ex);
        return ajaxError(ex);
      }
    }
    return "ajaxResult";
  }
}
