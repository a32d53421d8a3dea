package org.dramevel.webapp.webwork.profile;

import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.Crypt;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.SecurityRequired;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An action for editing passwords in the admin section of the site.
 */

public class EditPasswordAction extends LoadProfileAction implements SecurityRequired {

  private static final Logger sf_logger = LoggerFactory.getLogger(EditPasswordAction.class);
  private String m_curPassword;
  private String m_newPassword;
  private String m_checkNewPassword;

  /** Password entered. */

  public String getCurrentPassword() {
    return m_curPassword;
  }

  /** Password entered. */

  public void setCurrentPassword(String pwd) {
    m_curPassword = pwd;
  }

  /** Password entered. */

  public String getNewPassword() {
    return m_newPassword;
  }

  /** Password entered. */

  public void setNewPassword(String pwd) {
    m_newPassword = pwd;
  }

  /** Password entered. */

  public String getCheckNewPassword() {
    return m_checkNewPassword;
  }

  /** Password entered. */

  public void setCheckNewPassword(String pwd) {
    m_checkNewPassword = pwd;
  }

  /**
   * Validates that the current password matches was was entered.
   */

  public void validate() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    User user = getUser();
    User profile = getObject();
    if (profile != null) {
      if (!user.getUserId().equals(profile.getUserId()) && !UserUtils.hasPrivilege(user, UserUtils.getProjects(profile), ProjectPrivilege.EDIT_PROFILES)) {
        addActionError(getText("err.privs"));
      }
    } else {
      profile = getProfile();
    }

    // admins don't need to this check, otherwise check the current password

    if (!UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_ADMIN)) {
      String saltedPwd = Crypt.crypt(profile.getPassword().substring(0, 2), m_curPassword);
      if (!saltedPwd.equals(profile.getPassword())) {
        addFieldError("currentPassword", getText("err.curNoMatch"));
      }
    }
  }

  /**
   * Returns success.
   */

  public String load() {
    return SUCCESS;
  }

  /**
   * Saves the profile. This does *not* make the admin into the owner of
   * the profile.
   */

  public String execute() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start");
    }

    User profile = getObject();
    if (profile == null) {
      profile = getProfile();
    }

    try {
      profile.setPassword(UserUtils.encryptPassword(m_newPassword));
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      addActionError("Error updating password", null, ex, true);
      return INPUT;
    }

    User user = getUser();
    if (UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_ADMIN) && !user.getUserId().equals(profile.getUserId())) {
      return "admin";
    }

    return SUCCESS;
  }

}
