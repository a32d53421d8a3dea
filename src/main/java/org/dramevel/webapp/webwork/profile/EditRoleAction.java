package org.dramevel.webapp.webwork.profile;

import com.opensymphony.xwork.ModelDriven;

import java.util.List;

import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.webwork.view.LoadObjectAction;
import org.dramevel.xwork.Initializable;
import org.dramevel.xwork.ProjectsAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This allows users to modify or delete their user roles.
 * <p>
 * Care is taken that no invalid changes are saved (such as making this role
 * the same as another role for the user).
 */

@Deprecated
public class EditRoleAction extends LoadObjectAction implements Initializable, ModelDriven, ProjectsAware {

  private static final Logger sf_logger = LoggerFactory.getLogger(EditRoleAction.class);
  private String m_orderBy;
  private List<Project> m_projects;
  private User m_profile;
  private boolean m_isOwner;

  public String getOrderBy() {
    return m_orderBy;
  }

  public void setOrderBy(String order) {
    m_orderBy = order;
  }

  public boolean isIncludeDefunctProjects() {
    return false;
  }

  public List<Project> getProjects() {
    return m_projects;
  }

  public void setProjects(List<Project> projects) {
    m_projects = projects;
  }

  /** The model is the user role. */

  public Object getModel() {
    return getObject();
  }

  /** The profile related with the user role. */

  public User getProfile() {
    return m_profile;
  }

  /** Whether the profile is the same as the logged-in person. */

  public boolean isOwner() {
    return m_isOwner;
  }

  /**
   * Looks up the profile and determine whether the current profile is the
   * same as the user.
   */

  public void initialize() throws PgkbException {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Initializing");
    }

    m_profile = ((UserRole) getObject()).getUser();
    if (m_profile.equals(getUser())) {
      m_isOwner = true;
    }

    // initialize lazy initialized items now

    m_profile.getName();
  }

  /**
   * Makes sure that an admin is logged in.
   */

  public void validate() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    User user = getUser();

    if (!UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_ADMIN)) {
      addActionError(getText("err.privs"));
    }
  }

  /**
   * Returns success.
   */

  public String load() {
    return SUCCESS;
  }

  /** Save the user role and return to profile page. */

  public String execute() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Saving user role");
    }

    UserRole role = (UserRole) getObject();
    for (UserRole r : role.getUser().getRoles()) {
      if (r.getId() != role.getId() && r.getProject().equals(role.getProject())) {
        addActionError("This user already has a role for this project.");
      }
    }

    if (hasActionErrors()) {
      return INPUT;
    }

    // update the profile

    try {
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      addActionError(ex);
      return INPUT;
    }

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Done saving");
    }

    User user = getUser();
    if (!m_isOwner && UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_ADMIN)) {
      return "admin";
    }

    return SUCCESS;
  }

  /** Delete the user role. */

  public String delete() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Deleting role");
    }

    UserRole role = (UserRole) getObject();
    User profile = role.getUser();

    try {
      // by id: the sorted set filed the role while it was loading, so remove(role) can miss it
      profile.getRoles().removeIf(r -> r.getId() == role.getId());
      HibernateUtils.commit(getHibernateSession());
    } catch (Exception ex) {
      addActionError(ex);
      return INPUT;
    }

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Done saving");
    }

    User user = getUser();
    if (UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_ADMIN) && !user.getUserId().equals(profile.getUserId())) {
      return "admin";
    }

    return SUCCESS;
  }

}
