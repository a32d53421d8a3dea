/*
 * Adds a project to, or removes one from, the loaded submission; the class is marked deprecated.
 * The candidate projects arrive through the ProjectsAware setter, and isIncludeDefunctProjects
 * reports false. validate requires edit privilege over the submission's current projects. add
 * searches the supplied list for m_projectId, while remove searches the submission's own projects.
 * Both commit only on the first match and report exceptions as action errors while still returning
 * SUCCESS.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.SortedSet;

import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.user.Project;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.ProjectsAware;
import org.dramevel.xwork.UserRequired;

@Deprecated
public class AddRemoveProjectAction extends AbstractLoadSubmissionAction implements UserRequired, ProjectsAware, Cancellable {

  private String m_orderBy;
  private List<Project> m_projects;
  private SortedSet<Project> m_addableProjects;

  /**
   * ID of the project to add/remove.
   */
  private long m_projectId = -1;


  public long getProjectId() {
    return m_projectId;
  }

  public void setProjectId(long projectId) {
    m_projectId = projectId;
  }

  public SortedSet<Project> getAddableProjects() {
    // Computed once per action instance and cached, sorted by the natural ordering of Project. It
    // needs setProjects to have run before the first call.
    if (m_addableProjects == null) {
      Submission submission = getObject();
      m_addableProjects = Sets.newTreeSet();
      for (Project project: m_projects) {
        if (!submission.getProjects().contains(project)) {
          m_addableProjects.add(project);
        }
      }
    }
    return m_addableProjects;
  }

  @Override
  public void validate() {
    Submission submission = getObject();
    if (!UserUtils.hasEditPrivilege(getUser(), submission.getProjects())){
      addActionError(getText("err.privs"));
    }
  }

  /**
   * Required to pass control to JSP.
   */
  public String load() {
    return SUCCESS;
  }

  public String add() {
    try {
      Submission submission = getObject();

      // When nothing matches, no commit happens and SUCCESS is still returned.
      for (Project project : m_projects) {
        if (project.getId() == m_projectId) {
          submission.addProject(project);
          HibernateUtils.commit(getHibernateSession());
          break;
        }
      }
    } catch (Exception ex) {
      addActionError(ex);
    }
    return SUCCESS;
  }

  public String remove() {
    try {
      Submission submission = getObject();

      // The loop breaks immediately after removing from the collection it is iterating, so the
      // iterator is never advanced past the change.
      for (Project project : submission.getProjects()) {
        if (project.getId() == m_projectId) {
          submission.removeProject(project);
          HibernateUtils.commit(getHibernateSession());
          break;
        }
      }
    } catch (Exception ex) {
      addActionError(ex);
    }
    return SUCCESS;
  }

  @Override
  public void cleanupOnCancel() {
  }

  @Override
  public String getOrderBy() {
    return m_orderBy;
  }

  @Override
  public void setOrderBy(String order) {
    m_orderBy = order;
  }

  @Override
  public boolean isIncludeDefunctProjects() {
    return false;
  }

  @Override
  public List<Project> getProjects() {
    return m_projects;
  }

  @Override
  public void setProjects(List<Project> projects) {
    m_projects = projects;
  }
}
