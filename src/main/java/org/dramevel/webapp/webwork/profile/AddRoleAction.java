package org.dramevel.webapp.webwork.profile;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.util.LocalizedTextUtil;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUserRole;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.ProjectsAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This adds a user role for specific project.
 */

@Deprecated
public class AddRoleAction extends LoadProfileAction implements ProjectsAware, Preparable {

  private static final Logger sf_logger = LoggerFactory.getLogger(AddRoleAction.class);
  private String m_orderBy;
  private List<Project> m_projects;
  private long m_projectId = -1L;
  private SortedSet<ProjectPrivilege> m_projectPrivileges = Sets.newTreeSet();
  private Project m_project;

  /** The order by attribute for the projects. */

  public String getOrderBy() {
    return m_orderBy;
  }

  /** The order by attribute for the projects. */

  public void setOrderBy(String order) {
    m_orderBy = order;
  }

  /** Defunct projects are not included. */

  public boolean isIncludeDefunctProjects() {
    return false;
  }

  /** The list of projects to display. */

  public List<Project> getProjects() {
    return m_projects;
  }

  /** The list of projects to display. */

  public void setProjects(List<Project> projects) {
    m_projects = projects;
  }

  /** The selected project id. */

  public long getProjectId() {
    return m_projectId;
  }

  /** The selected project id. */

  public void setProjectId(long projectId) {
    m_projectId = projectId;
  }

  /** The project to be set on save. */

  public Project getProject() {
    return m_project;
  }

  /** The privileges for this role. */

  public SortedSet<ProjectPrivilege> getProjectPrivileges() {
    return m_projectPrivileges;
  }

  /** The privileges for this role. */

  public void setProjectPrivileges(SortedSet<ProjectPrivilege> privs) {
    m_projectPrivileges = privs;
  }

  /** Converts the incoming {@link #m_projectId} to the actual object. */

  public void prepare() {
    if (m_projectId != -1L) {
      try {
        m_project = (Project) getHibernateSession().get(DbProject.class, m_projectId);
        if (m_project == null) {
          throw new IllegalArgumentException("No project " + m_projectId);
        }
      } catch (Exception ex) {
        List<Object> args = Lists.newArrayList();
        args.add(m_projectId);
        addFieldError("projectId", getText("err.noSuchProjectId", args));
      }
    }
  }

  /**
   * Makes sure that an admin is logged in and this project is not already
   * added to this user.
   */

  public void validate() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    User user = getUser();
    if (!UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_ADMIN)) {
      addActionError(getText("err.privs"));
    }

    // check that the project is not already part of an existing role

    User profile = getProfile();
    if (profile.getRoles() != null && !profile.getRoles().isEmpty()) {

      for (UserRole role : profile.getRoles()) {
        if (role.getProject().getId() == m_projectId) {
          addFieldError("projectId", getText("err.duplicateProject"));
          break;
        }
      }
    }
  }

  public String load() {
    return SUCCESS;
  }

  /** Save the user role and return to profile page. */

  public String execute() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Adding role");
    }

    User profile = getProfile();

    // add the new user role

    try {
      Session session = getHibernateSession();
      UserRole role = HibernateUtils.newInstance(session, DbUserRole.class);
      role.setProject(m_project);
      role.setProjectPrivileges(m_projectPrivileges);
      session.save(role);
      profile.addRole(role);
      session.update(profile);
      HibernateUtils.commit(session);
    } catch (Exception ex) {
      addActionError(ex);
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

    return SUCCESS;
  }

  public String getText(String textKey) {
    String text = super.getText(textKey);
    if (text != null && !text.equals(textKey)) {
      return text;
    }
    // if that returns the same key then try the UserRole resources
    return LocalizedTextUtil.findText(UserRole.class, textKey, getLocale(), textKey, null);
  }
}
