package org.dramevel.webapp.webwork.profile;

import com.opensymphony.xwork.ActionContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dramevel.api.user.Profile;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserStatus;
import org.dramevel.util.UserUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The action for editing the details of a user's profile.
 *
 * The profile can be edited if you are the profile owner or have been granted
 * edit profile privileges for the user's project. When editing, the fields you
 * can edit are limited to general info like contact info (however, if
 * you are an admin you may also set the account status, request reason and
 * account notes).
 */

public class EditProfileAction extends LoadProfileAction {

  private static final Logger sf_logger = LoggerFactory.getLogger(EditProfileAction.class);

  /**
   * Makes sure that either the profile owner or someone with appropriate
   * privileges is logged in.
   */

  public void validate() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    User user = getUser();
    User profile = getProfile();
    if (!user.getUserId().equals(profile.getUserId())) {
      if (!UserUtils.hasPrivilege(user, UserUtils.getProjects(profile), ProjectPrivilege.EDIT_PROFILES)) {
        addActionError(getText("err.privs"));
        return;
      }
    }

    // make sure they aren't trying to modify a field that shouldn't be there
    // generally this means trying to hack in other fields

    Map params = ActionContext.getContext().getParameters();
    if (params.containsKey("profile.userId") || params.containsKey("profile.password") || params.containsKey("profile.lastLoginTimestamp") ||
        params.containsKey("profileData.requestTimestamp")) {
      addActionError("You tried to modify something you shouldn't have.");

    } else {

      // only admins should be able to actually provide field values for these

      if (!UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_ADMIN)) {
        if (params.containsKey("profile.status")) {
          addFieldError("profile.status", getText("err.privs.prop"));
        }
        if (params.containsKey("profileData.requestReason")) {
          addFieldError("profileData.requestReason", getText("err.privs.prop"));
        }
        if (params.containsKey("profileData.accountNotes")) {
          addFieldError("profileData.accountNotes", getText("err.privs.prop"));
        }
      }
    }
  }

  /**
   * This saves the profile and updates the session user if needed. If the user is
   * changing a profile that is not his or her own and has an admin
   * privilege, then "admin" is returned for special handling in the
   * interceptors. Otherwise, we assume they can do what they are doing
   * just be going to "success".
   */

  public String execute() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Saving profile");
    }

    // update the profile

    User profile = getProfile();
    try {
      getHibernateSession().update(profile);
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      sf_logger.error("Error saving profile", ex);
      boolean actionErrorAdded = false;
      Throwable cause = ex;
      while (cause != null) {
        if (cause.getMessage() != null && cause.getMessage().contains("unique constraint (PGKBCOMM.USERS_UK1) violated")) {
          this.addActionError(getText("err.email.registered"));
          actionErrorAdded = true;
          break;
        }
        cause = cause.getCause();
      }
      if (!actionErrorAdded) {
        addActionError(ex);
      }
      return INPUT;
    }

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Done saving");
    }

    // update the session to catch any changes; if they are this user

    if (isOwner()) {
      Map sessionProperties = ActionContext.getContext().getSession();
      sessionProperties.put("pgkbUser", profile);
      setUser(profile);
    }

    if (!isOwner() && UserUtils.hasPrivilege(getUser(), UserPrivilege.DRAMEVEL_ADMIN)) {
      return "admin";
    }

    return SUCCESS;
  }

  /**
   * This approves the profile and sets it to approved status.
   */

  public String approve() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Approving profile");
    }

    if (!UserUtils.hasPrivilege(getUser(), UserPrivilege.DRAMEVEL_ADMIN)) {
      addActionError(getText("err.privs"));
      return INPUT;
    }

    // update the profile and the data

    try {
      User profile = getProfile();
      Profile profileData = getProfileData();
      profile.setStatus(UserStatus.APPROVED);
      profileData.setAccountNotes(getUpdatedNotes());
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      addActionError(ex);
      return INPUT;
    }

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Done approving");
    }

    addActionMessage(getText("conf.approve"));
    return SUCCESS;
  }

  /**
   * This denies the profile and sets it to denied status.
   */

  public String deny() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Denying profile");
    }

    // update the profile and the data

    try {
      User profile = getProfile();
      Profile profileData = getProfileData();
      profile.setStatus(UserStatus.DENIED);
      profileData.setAccountNotes(getUpdatedNotes());
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      addActionError(ex);
      return INPUT;
    }

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Done denying");
    }

    addActionMessage(getText("conf.deny"));
    return SUCCESS;
  }

  /**
   * Appends the profile's current status and today's date to the account notes:<br/>
   *    <i>original notes</i>  <i>status</i> on <i>date</i>.
   * A period is added to the original notes if they don't already end with one.
   */

  private String getUpdatedNotes() {

    String notes = StringUtils.trimToEmpty(getProfileData().getAccountNotes());
    StringBuilder msgBuilder = new StringBuilder();
    if (StringUtils.isNotEmpty(notes)) {
      msgBuilder.append(notes);
      if (!notes.endsWith(".")) {
        msgBuilder.append(".  ");
      } else {
        msgBuilder.append("  ");
      }
    }

    msgBuilder.append(getProfile().getStatus().getDisplayName());
    SimpleDateFormat formatter = new SimpleDateFormat("M/d/yy");
    msgBuilder.append(" on ").append(formatter.format(new Date())).append(".");
    return msgBuilder.toString();
  }
}
