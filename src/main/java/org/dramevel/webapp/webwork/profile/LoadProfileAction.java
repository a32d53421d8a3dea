package org.dramevel.webapp.webwork.profile;

import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.dramevel.api.user.Profile;
import org.dramevel.db.user.DbProfile;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.user.User;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.NameValuePair;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.Initializable;
import org.dramevel.xwork.PreloadAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebWork action to load a profile.
 * If no object has been preloaded, the current user, if available, is loaded.
 */
public class LoadProfileAction extends BasicAction implements Initializable, Parameterizable, Cancellable,
    UserRequired, PreloadAware<User> {

  /**
   * Represents the <code>admin</code> role
   */
  public static final String ADMIN = "admin";
  private static final Logger sf_logger = LoggerFactory.getLogger(LoadProfileAction.class);
  /**
   * Shared by every request, and the getter hands out this same list, so its order and entries are
   * what every view sees.
   */
  private static final List<NameValuePair<String>> sf_emailFormats = new ArrayList<NameValuePair<String>>();
  private static final List<NameValuePair<String>> sf_subscriptionState = new ArrayList<NameValuePair<String>>();

  static {
    // Each option pairs a display name with the string value the form submits; here "HTML" submits
    // "true" and "Text" submits "false".
    NameValuePair<String> nvp = new NameValuePair<String>();
    nvp.setName("HTML");
    nvp.setValue("true");
    sf_emailFormats.add(nvp);
    nvp = new NameValuePair<String>();
    nvp.setName("Text");
    nvp.setValue("false");
    sf_emailFormats.add(nvp);

    nvp = new NameValuePair<String>();
    nvp.setName("Subscribe");
    nvp.setValue("true");
    sf_subscriptionState.add(nvp);
    nvp = new NameValuePair<String>();
    nvp.setName("Don't Subscribe");
    nvp.setValue("false");
    sf_subscriptionState.add(nvp);
  }

  private User m_obj;
  private String m_objId;
  private String m_objClass;
  private User m_profile;
  private Profile m_profileData;
  private boolean m_isOwner;
  private List<User> m_similarLastNames;

  @Override
  public String getObjId() {
    return m_objId;
  }

  @Override
  public void setObjId(String id) {
    // Only null or "" become null. A whitespace-only id is trimmed to an empty string, not null.
    if (StringUtils.isEmpty(id)) {
      m_objId = null;
    } else {
      m_objId = id.trim();
    }
  }

  @Override
  public String getObjCls() {
    return m_objClass;
  }

  @Override
  public void setObjCls(String clsName) {
    if (StringUtils.isEmpty(clsName)) {
      m_objClass = null;
    } else {
      m_objClass = clsName.trim();
    }
  }

  @Override
  public User getObject() {
    return m_obj;
  }

  @Override
  public void setObject(User obj) {
    m_obj = obj;
  }

  /**
   * Returns the profile for the search selection
   * @return {@link org.dramevel.model.user.User}
   */
  public User getProfile() {
    return m_profile;
  }

  /**
   * Returns the profile data for the search selection
   * @return {@link org.dramevel.api.user.Profile}
   */
  public Profile getProfileData() {
    return m_profileData;
  }

  /**
   * Returns whether or not the current user is the owner of the profile displayed
   * @return <code>true</code> is the current user is the owner of this profile
   */
  public boolean isOwner() {
    return m_isOwner;
  }

  /**
   * Returns a listing of the available email formats
   * @return List of NameValuePairs representing the email formats
   */
  public List getEmailFormats() {
    return sf_emailFormats;
  }

  /**
   * Returns a listing of the available subscription states
   * @return List of NameValuePairs representing the subscription states
   */
  public List getSubscriptionStates() {
    return sf_subscriptionState;
  }

  /**
   * Finds other users whose last name starts with the last name of this profile.
   * @return (Possibly empty) list of users to suggest
   */
  public List<User> getUsersWithSimilarLastNames() {
    // Computed at most once per action instance. A failed lookup is cached as an empty list, so
    // the query is not retried within the request.
    if (m_similarLastNames == null) {
      try {
        // case-insensitive prefix match on the last name, excluding this profile's user
        Query query = getHibernateSession().createQuery("select user from DbProfile profile, DbUser user where " +
            "lower(profile.lastName) like ? " +
            "and profile.userId != ? and profile.userId=user.userId");
        // Case-insensitive prefix match: last name "Smith" gives the pattern "smith%", which also
        // matches "Smithson".
        query.setString(0, m_profileData.getLastName().toLowerCase() + "%");
        // Leaves out the profile being viewed, so a user is never suggested as similar to
        // themselves.
        query.setString(1, m_profile.getUserId());

        List rez = query.list();

        // The query selects only the user entity, so every element is a DbUser.
        m_similarLastNames = (List<User>)rez;
      } catch (Exception ex) {
        sf_logger.error("Error looking up similar last names", ex);
        m_similarLastNames = new ArrayList<User>();
      }
    }
    return m_similarLastNames;
  }

  @Override
  public void initialize() throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Initializing");
    }
    // A preloaded object takes priority. The current user is used only when nothing was preloaded.
    m_profile = getObject();
    if (m_profile == null) {
      m_profile = (User)getHibernateSession().get(DbUser.class, getUser().getUserId());
      if (m_profile != null) {
        m_isOwner = true;
      } else {
        // Without a profile initialization fails, which ends the request with the error result.
        throw new PgkbException("No such user [" + getUser().getUserId() + "]");
      }
    } else {
      // Ownership is granted only when the preloaded user's id equals the signed-in user's id.
      if (m_profile.getUserId().equals(getUser().getUserId())) {
        m_isOwner = true;
      }
    }
    // Hibernate's load may return an uninitialised proxy. A missing row shows up only when a
    // property is first read, not here.
    m_profileData = (Profile)getHibernateSession().load(DbProfile.class, m_profile.getUserId());
    setRequestAttribute("profile", m_profile);
    setRequestAttribute("profileData", m_profileData);
  }

  /**
   * Privileges sharing an id collapse into one entry.
   */
  public Set<Integer> getPrivilegeIds() {
    Set<Integer> ids = new HashSet<>();
    for (ExtendedEnum ee : m_profile.getPrivileges()) {
      ids.add(ee.getId());
    }
    return ids;
  }

  /** {@inheritDoc} */
  @Override
  public String execute() throws Exception {
    return SUCCESS;
  }

  /** {@inheritDoc} */
  @Override
  public void cleanupOnCancel() {
    // no-op
  }
}
