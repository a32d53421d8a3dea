/*
 * Fills a ProjectsAware action's project list from its Hibernate session before the action runs.
 * Only active projects are returned. Defunct ones are included only when
 * isIncludeDefunctProjects() is true, because the bound parameter turns "defunct=false or
 * defunct=?" into either plain "defunct=false" or a condition that always holds. The ordering
 * depends on getOrderBy().
 */
package org.dramevel.xwork.interceptors;

import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.List;

import org.hibernate.Session;
import org.dramevel.model.user.Project;
import org.dramevel.xwork.ProjectsAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the active projects on the ProjectsAware action.
 */
public class ProjectsAwareInterceptor implements Interceptor
{
  private static final Logger sf_logger = LoggerFactory.getLogger(ProjectsAwareInterceptor.class);

  public void init()
  {
    // stub
  }

  public void destroy()
  {
    // stub

  }

  public String intercept(ActionInvocation invocation) throws Exception
  {
    if (sf_logger.isDebugEnabled())
    {
      sf_logger.debug("Start");
    }
    final Action action = invocation.getAction();
    if (action instanceof ProjectsAware)
    {
      final ProjectsAware pAction = (ProjectsAware)action;
      final Session session = pAction.getHibernateSession();
      List<Project> rez;
      // With "pi" ordering, projects whose investigator matches a profile come first, sorted by
      // the investigator's last name. Projects with no investigator follow, sorted by nickname. A
      // project whose investigator has no matching profile appears in neither list.
      if ("pi".equals(pAction.getOrderBy()))
      {
        // projects with a PI first, then those without one
        rez = session.createQuery("select project from DbProject as project, DbProfile as pi "
                                  + "where project.principalInvestigator.userId = pi.userId and (project.defunct=false or project.defunct=?) and project.active = true  order by pi.lastName").setParameter(0, pAction.isIncludeDefunctProjects()).list();
        // Like the first query, this admits defunct projects only when isIncludeDefunctProjects() is set and
        // returns only active projects.
        List<Project> rez2 = session.createQuery("from DbProject as project where project.principalInvestigator is null and (project.defunct=false or project.defunct=?) and project.active = true order by project.nickname").setParameter(0, pAction.isIncludeDefunctProjects()).list();
        rez.addAll(rez2);
      }
      else
      {
        // Any other order value sorts the "Non-Network" project first through decode, then all the
        // others by nickname.
        rez = session.createQuery("from DbProject as project where (project.defunct=false or project.defunct=?) and project.active = true order by decode(nickname,'Non-Network',1,2), project.nickname").setParameter(0, pAction.isIncludeDefunctProjects()).list();
      }
      pAction.setProjects(rez);
    }
    return invocation.invoke();
  }
}
