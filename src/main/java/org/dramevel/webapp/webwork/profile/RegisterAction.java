/*
 * Builds a new user account over several requests, like a wizard. The User and Profile being
 * filled in are kept in the HTTP session under two keys: initialize creates them on the first
 * request and reuses them afterwards, so fields bound in each step collect on the same objects.
 * nextStep, stepTwo and stepThree only move the wizard forward, with stepThree also exposing a
 * stored text to the page. success checks that the id and email are free, builds the display name,
 * hashes the password, saves and commits both records, then sends a confirmation mail and an admin
 * notification. validate turns away signed-in users, and success or cancel remove the profile key
 * from the session.
 */
package org.dramevel.webapp.webwork.profile;

import com.google.common.collect.Lists;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.PgkbProperty;
import org.dramevel.api.user.Profile;
import org.dramevel.db.user.DbProfile;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.Mailer;
import org.dramevel.util.NameValuePair;
import org.dramevel.util.PgkbPropertyUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.Initializable;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebWork action to register a new user/profile.
 */
public class RegisterAction extends BasicAction implements HibernateAware, Cancellable, Parameterizable, Initializable,
    UserAware {

  /**
   * Parameter which represents the sender of the notification
   */
  public static final String PARAM_NOTIFICATION_SENDER = "notification.sender";
  /**
   * Parameter which represents the recipient of the notification
   */
  public static final String PARAM_NOTIFICATION_RECIPIENT = "notification.recipient";
  /**
   * Property which represents the subject of the notification
   */
  public static final String PROP_NOTIFICATION_SUBJECT = "notification.subject";
  /**
   * Property which represents the body of the notification
   */
  public static final String PROP_NOTIFICATION_MESSAGE = "notification.message";
  /**
   * Parameter which represents the fully qualified domain name used in the notification
   */
  public static final String PARAM_FQDN = "fqdn";
  /**
   * Parameter which represents the sender of the confirmation email
   */
  public static final String PARAM_CONFIRMATION_SENDER = "confirmation.sender";
  /**
   * Property which represents the subject of the confirmation email
   */
  public static final String PROP_CONFIRMATION_SUBJECT = "confirmation.subject";
  /**
   * Property which represents the body of the confirmation email
   */
  public static final String PROP_CONFIRMATION_MESSAGE = "confirmation.message";
  /**
   * Session key which represents the profile being registered
   */
  public static final String SESSION_PROFILE_KEY = RegisterAction.class.getName() + ".registerProfile";
  /**
   * Session key which represents the profile's data being registered
   */
  public static final String SESSION_PROFILE_DATA_KEY = RegisterAction.class.getName() + ".registerProfileData";
  /**
   * Shared option lists for the form, filled once in the static block; each entry's name is the
   * label shown and its value is the string "true" or "false".
   */
  private static final List<NameValuePair<String>> sf_emailFormats = Lists.newArrayList();
  private static final List<NameValuePair<String>> sf_subscriptionState = Lists.newArrayList();
  private static final Logger sf_logger = LoggerFactory.getLogger(RegisterAction.class);

  static {
    NameValuePair<String> nvp = new NameValuePair<String>();
    nvp.setName("HTML");
    nvp.setValue("true");
    sf_emailFormats.add(nvp);
    nvp = new NameValuePair<String>();
    nvp.setName("Text");
    nvp.setValue("false");
    sf_emailFormats.add(nvp);
    nvp = new NameValuePair<String>();
    nvp.setName("Don't Subscribe");
    nvp.setValue("false");
    sf_subscriptionState.add(nvp);
    nvp = new NameValuePair<String>();
    nvp.setName("Subscribe");
    nvp.setValue("true");
    sf_subscriptionState.add(nvp);
  }


  private List<Project> m_projects;
  private boolean m_includeDefunctProjects;
  private User m_profile;
  private Profile m_profileData;
  private String m_checkPassword;
  private String m_checkEmail;

  @Override
  public void initialize() throws PgkbException {
    Session session = getHibernateSession();

    // This map is the HTTP session, which is what lets the half-built user survive between wizard
    // steps.
    Map httpSession = ActionContext.getContext().getSession();
    m_profile = (User)httpSession.get(SESSION_PROFILE_KEY);
    // Only the profile key is tested, so once success or cancel removes it, the next visit creates
    // fresh objects for both keys and overwrites the old profile data.
    if (m_profile == null) {
      m_profile = HibernateUtils.newInstance(session, DbUser.class);
      // Both objects are stored together, and "NA" is set as the default name prefix.
      m_profileData = HibernateUtils.newInstance(session, DbProfile.class);
      httpSession.put(SESSION_PROFILE_KEY, m_profile);
      httpSession.put(SESSION_PROFILE_DATA_KEY, m_profileData);

      // default name prefix
      m_profileData.setNamePrefix("NA");

    } else {
      // Relies on both keys having been set together on the first request.
      m_profileData = (Profile)httpSession.get(SESSION_PROFILE_DATA_KEY);
    }
  }

  @Override
  public void validate() {
    // Any signed-in user gets an action error here, so only anonymous visitors can register.
    if (getUser() != null) {
      addActionError("You have already registered.  Please sign out if you wish to register.");
    }
  }

  /**
   * Proceeds to the next step of the registration process.
   * @return "success"
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public String nextStep() {
    return SUCCESS;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public String stepTwo() {
    return SUCCESS;
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public String stepThree() {
    // The stored "otlText" property is copied to a request attribute of the same name for the page
    // to show.
    PgkbProperty pgkbProperty = PgkbPropertyUtils.getProperty(getHibernateSession(), "otlText");
    setRequestAttribute("otlText", pgkbProperty.getValue());
    return SUCCESS;
  }

  /**
   * Persists the new user/profile to the database.
   * @return "input" if the user id or email is already registered, otherwise "success"
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public String success() {
    String plainPassword = null;
    try {
      Session session = getHibernateSession();

      // The count query returns one Long row, and a value above zero means the id is taken; both
      // uniqueness checks run before anything is written.
      List rez = session.createQuery("select count(*) from DbUser user where user.userId = ?")
          .setParameter(0, m_profile.getUserId()).list();
      if (((Long)rez.iterator().next()) > 0L) {
        addActionError(getText("err.userid.exists"));
        return INPUT;
      }
      rez = session.createQuery("select count(*) from DbUser user where user.email = ?")
          .setParameter(0, m_profile.getEmail()).list();
      if (((Long)rez.iterator().next()) > 0L) {
        addActionError(getText("err.email.registered"));
        return INPUT;
      }

      // name composition
      if (m_profile.getName() == null) {
        // Only missing parts are skipped. For example, prefix "Dr", first "Ann", no middle name,
        // last "Lee" and suffix "Jr" give "Dr Ann Lee, Jr"; with the default prefix and no suffix
        // the result is "NA Ann Lee".
        StringBuilder nameBuf = new StringBuilder();
        String val = m_profileData.getNamePrefix();
        if (StringUtils.isNotEmpty(val)) {
          nameBuf.append(val).append(" ");
        }
        nameBuf.append(m_profileData.getFirstName()).append(" ");
        val = m_profileData.getMiddleName();
        if (StringUtils.isNotEmpty(val)) {
          nameBuf.append(val).append(" ");
        }
        nameBuf.append(m_profileData.getLastName());
        val = m_profileData.getNameSuffix();
        if (StringUtils.isNotEmpty(val)) {
          nameBuf.append(", ").append(val);
        }
        m_profile.setName(nameBuf.toString());
      }

      // misc
      Date timestamp = new Date();
      m_profile.setLastLoginTimestamp(timestamp);
      // Copying the user id links the profile data row to the user row, and the same timestamp
      // marks login, request and agreement date.
      m_profileData.setUserId(m_profile.getUserId());
      m_profileData.setRequestTimestamp(timestamp);
      // The plain password is kept so the outer catch can put it back, letting the form show what
      // the user typed instead of the hash.
      plainPassword = m_profile.getPassword();
      m_profile.setPassword(UserUtils.encryptPassword(plainPassword));
      m_profileData.setOtlDate(timestamp);

      // Both rows are committed before any mail is sent, so a later mail failure never undoes the
      // registration.
      session.save(m_profile);
      session.save(m_profileData);
      HibernateUtils.commit(session);

      // confirmation
      try {
        Mailer.sendMsgBySmtp((String)getParams().get(PARAM_CONFIRMATION_SENDER),
            "DrameVel", m_profile.getEmail(),
            getText(PROP_CONFIRMATION_SUBJECT),
            getText(PROP_CONFIRMATION_MESSAGE));
      } catch (PgkbException ex) {
        // Only a MessagingException cause whose message contains "Invalid Address" counts as a bad
        // address. That case adds an error, records a note on the profile and commits again, while
        // any other mail failure is only logged.
        if (ex.getCause()!=null && ex.getCause() instanceof MessagingException
            && ex.getMessage().contains("Invalid Address")) {
          // This error text is read from the action parameters under this key, not from getText
          // like the other messages.
          addActionError((String)getParams().get("err.email.invalid"));
          m_profileData.setAccountNotes("User registered with an invalid email address: " + m_profile.getEmail());
          HibernateUtils.commit(session);
        } else {
          sf_logger.warn("Error sending confirmation email", ex);
        }
      }

      // After this the next initialize starts a fresh registration, even though success may still
      // return SUCCESS with the address error attached.
      ActionContext.getContext().getSession().remove(SESSION_PROFILE_KEY);

      // new user notification
      Object[] args = new Object[]{
          m_profile.getName(),
          m_profileData.getInstitution(),
          (String)getParams().get(PARAM_FQDN)
      };
      // MessageFormat fills {0} with the name, {1} with the institution and {2} with the
      // configured domain; a failure here is logged with the request and does not affect the
      // result.
      try {
        Mailer.sendMsgBySmtp((String)getParams().get(PARAM_NOTIFICATION_SENDER),
            (String)getParams().get(PARAM_NOTIFICATION_SENDER),
            (String)getParams().get(PARAM_NOTIFICATION_RECIPIENT),
            getText(PROP_NOTIFICATION_SUBJECT),
            MessageFormat.format(getText(PROP_NOTIFICATION_MESSAGE), args));
      } catch (Exception ex) {
        WebUtils.logError(sf_logger, "Could not send notification e-mail", ex, ServletActionContext.getRequest());
      }
    } catch (Exception ex) {
      // Catches failures from the checks, saving or commit. The email in the message is empty only
      // when no profile exists.
      String email = "";
      if (m_profile!=null) {
        email = m_profile.getEmail();
      }
      addActionError("Error creating new user: " + email, null, ex, true);
      if (plainPassword != null) {
        m_profile.setPassword(plainPassword);
      }
      return INPUT;
    }

    return SUCCESS;
  }

  @Override
  public void cleanupOnCancel() {
    // Only the profile key is dropped, which is enough for the next initialize to start over.
    ActionContext.getContext().getSession().remove(SESSION_PROFILE_KEY);
  }

  public User getProfile() {
    return m_profile;
  }

  public void setProfile(User profile) {
    m_profile = profile;
  }

  public Profile getProfileData() {
    return m_profileData;
  }

  public String getCheckPassword() {
    return m_checkPassword;
  }

  public void setCheckPassword(String checkPassword) {
    m_checkPassword = checkPassword;
  }

  public String getCheckEmail() {
    return m_checkEmail;
  }

  public void setCheckEmail(String checkEmail) {
    // Surrounding whitespace is trimmed from the confirmation email before it is stored.
    m_checkEmail = checkEmail.trim();
  }

  public List getEmailFormats() {
    return sf_emailFormats;
  }

  /**
   * The list is ordered with "Don't Subscribe" first, the reverse of the order the profile-loading
   * action uses.
   */
  public List getSubscriptionState() {
    return sf_subscriptionState;
  }
}
