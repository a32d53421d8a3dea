package org.dramevel.xwork;

import java.util.List;

import org.dramevel.model.user.Project;

/**
 * Interface for actions that get a list of Projects.
 */
public interface ProjectsAware extends HibernateAware
{
  /**
   * The only orderBy value named in this interface. Other ordering values are not defined here.
   */
  public static final String ORDER_BY_PI = "pi";

  public String getOrderBy();
  public void setOrderBy(String orderBy);
  public boolean isIncludeDefunctProjects();

  public List<Project> getProjects();
  public void setProjects(List<Project> projects);
}
