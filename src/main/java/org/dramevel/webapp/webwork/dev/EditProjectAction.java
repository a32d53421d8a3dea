/*
 * Creates, edits, loads and reactivates project records; validate adds an error when the user
 * lacks developer rights. load copies a stored project into the form fields. execute copies the
 * fields back into the loaded project (positive id) or a new one, then saves and commits. active
 * only sets the active flag. After each successful write ProjectCache.initialize is called, and
 * getInactiveProjects lists projects whose active flag is false.
 */
package org.dramevel.webapp.webwork.dev;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.webapp.services.ProjectCache;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the projects.
 */
public class EditProjectAction extends BasicAction implements HibernateAware, UserRequired
{
  private static final Logger sf_logger = LoggerFactory.getLogger(EditProjectAction.class);

  /**
   * -1 means no project is chosen: load and active skip the database, and execute creates a new
   * project for any id of 0 or less.
   */
  private long m_id = -1;
  private String m_name;
  private String m_nickname;
  private String m_piId;
  private boolean m_isPgrnMember;
  private boolean m_isNhlbiMember;
  private boolean m_isPgrnAffiliate;
  private boolean m_isActive;
  private String m_url;
  private String m_host;
  private String m_hostUrl;
  private String m_grantId;
  private String m_path;
  private boolean m_pgrnAlumni;
  private boolean m_isConsortium;

  public long getId()
  {
    return m_id;
  }

  public void setId(long id)
  {
    m_id = id;
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public String getNickname()
  {
    return m_nickname;
  }

  public void setNickname(String name)
  {
    m_nickname = name;
  }

  public String getPiId()
  {
    return m_piId;
  }

  public void setPiId(String id)
  {
    // Blank or whitespace-only input becomes null, which execute reads as no principal
    // investigator to set.
    m_piId = StringUtils.trimToNull(id);
  }

  public boolean isActive()
  {
    return m_isActive;
  }

  public void setActive(boolean value)
  {
    m_isActive = value;
  }

  public boolean isPgrnMember()
  {
    return m_isPgrnMember;
  }

  public void setPgrnMember(boolean isMember)
  {
    m_isPgrnMember = isMember;
  }

  public boolean isPgrnAlumni()
  {
    return m_pgrnAlumni;
  }

  public void setPgrnAlumni(boolean isAlumni)
  {
    m_pgrnAlumni = isAlumni;
  }

  public boolean isPgrnAffiliate()
  {
    return m_isPgrnAffiliate;
  }

  public void setPgrnAffiliate(boolean isAffiliate)
  {
    m_isPgrnAffiliate = isAffiliate;
  }

  public boolean isNhlbiMember()
  {
    return m_isNhlbiMember;
  }

  public void setNhlbiMember(boolean isMember)
  {
    m_isNhlbiMember = isMember;
  }


  public boolean isConsortium()
  {
    return m_isConsortium;
  }


  public void setConsortium(boolean consortium)
  {
    m_isConsortium = consortium;
  }


  public String getUrl()
  {
    return m_url;
  }

  public void setUrl(String url)
  {
    m_url = url;
  }

  public String getHost()
  {
    return m_host;
  }

  public void setHost(String host)
  {
    m_host = host;
  }

  public String getHostUrl()
  {
    return m_hostUrl;
  }

  public void setHostUrl(String hostUrl)
  {
    m_hostUrl = hostUrl;
  }

  public String getGrantId()
  {
    return m_grantId;
  }

  public void setGrantId(String id)
  {
    m_grantId = id;
  }

  public String getPath()
  {
    return m_path;
  }

  public void setPath(String path)
  {
    m_path = path;
  }

  /**
   * On failure the error is recorded and whatever was collected is returned, so the view still
   * receives a list.
   */
  public Collection getInactiveProjects()
  {
    List<Project> inactive_projs = new ArrayList<>();

    try
    {
      Query query = getHibernateSession().createQuery(
          "from DbProject proj where proj.active = false");
      List projects = query.list();

      for (Object proj : projects)
        inactive_projs.add((Project)proj);
    }
    catch(Exception ex)
    {
      String msg = "Error getting inactive projects";
      addActionError(msg, msg, ex, true);
    }

    return inactive_projs;
  }

  public void validate()
  {
    // See that user has developer privs.
    if (sf_logger.isDebugEnabled())
      sf_logger.debug("Validating");
    if (!isUserIsDeveloper())
      addActionError(getText("err.privs"));
  }


  public String execute()
  {
    try
    {
      Project prj;
      if (m_id > 0)
      {
        if (sf_logger.isDebugEnabled())
          sf_logger.debug("Start editing existing project - " + m_id);
        // load returns a proxy; an id with no row fails when the project is first used and is
        // caught below as an update error.
        prj = (Project)getHibernateSession().load(DbProject.class, m_id);
      }
      else
      {
        if (sf_logger.isDebugEnabled())
          sf_logger.debug("Start creating new project...");
        prj = HibernateUtils.newInstance(getHibernateSession(), DbProject.class);

        // To assign the next new project ID, get the existing max value of ID in the table
        Query query = getHibernateSession().createQuery("select max(proj.id) from DbProject proj");
        // max yields a single row; e.g. with stored ids up to 41 the new project gets 42.
        List ids = query.list();
        // the first project keeps the id newInstance gave it
        if (ids.get(0) != null)
          prj.setId((Long)ids.get(0) + 1);
      }
      prj.setName(m_name);
      // The nickname is written only when creating, so an edit keeps the stored nickname even if
      // the form sends another.
      if (m_id <= 0)
        prj.setNickname(m_nickname);
      if (m_piId != null)
      {
        try
        {
          User user = (User) getHibernateSession().load(DbUser.class, m_piId);
          user.getName(); // loads the proxy: an unknown id throws here
          prj.setPrincipalInvestigator(user);
        }
        catch (Exception ex)
        {
          // An unknown user id returns INPUT before the save and commit below run.
          String msg = "Invalid piId: " + m_piId;
          addActionError(msg, msg, ex, false);
          return INPUT;
        }
      }
      // The remaining fields are copied unconditionally, so form fields left unset are written as
      // null or false.
      prj.setPgrnMember(m_isPgrnMember);
      prj.setPgrnAlumni(m_pgrnAlumni);
      prj.setUrl(m_url);
      prj.setNhlbiMember(m_isNhlbiMember);
      prj.setHost(m_host);
      prj.setHostUrl(m_hostUrl);
      prj.setPgrnAffiliate(m_isPgrnAffiliate);
      prj.setGrantId(m_grantId);
      prj.setPath(m_path);
      prj.setActive(m_isActive);
      prj.setConsortium(m_isConsortium);

      // Save
      getHibernateSession().save(prj);
      // Commit first so the cache is rebuilt only after the change is committed.
      HibernateUtils.commit(getHibernateSession());

      ProjectCache.initialize();
    }
    catch (Exception ex)
    {
      String msg;
      if (m_id > 0)
        msg = "Error updating the existing project";
      else
        msg = "Error creating new project";
      addActionError(msg, msg, ex, true);
      return INPUT;
    }
    return SUCCESS;
  }

  public String load()
  {
    if (sf_logger.isDebugEnabled())
      sf_logger.debug("Start loading project - " + m_id);
    try
    {
      // Without an id the fields keep their defaults for a new project and SUCCESS is still
      // returned.
      if (m_id != -1)
      {
        Project prj = (Project)getHibernateSession().load(DbProject.class, m_id);
        m_name = prj.getName();
        m_nickname = prj.getNickname();
        // With no principal investigator stored, m_piId keeps its current value, null unless the
        // request set it.
        if (prj.getPrincipalInvestigator() != null)
          m_piId = prj.getPrincipalInvestigator().getUserId();
        m_isPgrnMember = prj.isPgrnMember();
        m_pgrnAlumni = prj.isPgrnAlumni();
        m_url = prj.getUrl();
        m_isNhlbiMember = prj.isNhlbiMember();
        m_host = prj.getHost();
        m_hostUrl =prj.getHostUrl();
        m_isPgrnAffiliate = prj.isPgrnAffiliate();
        m_grantId = prj.getGrantId();
        m_path = prj.getPath();
        m_isActive = prj.isActive();
        m_isConsortium = prj.isConsortium();
      }
    }
    catch (Exception ex)
    {
      String msg = "Error loading project";
      addActionError(msg, msg, ex, true);
    }
    // Errors are only recorded; SUCCESS is returned either way.
    return SUCCESS;
  }

  public String active()
  {
    if (sf_logger.isDebugEnabled())
      sf_logger.debug("Start activating project - " + m_id);
    try
    {
      if (m_id != -1)
      {
        // Only the active flag changes; the other stored fields are kept.
        Project prj = (Project)getHibernateSession().load(DbProject.class, m_id);
        prj.setActive(true);
        getHibernateSession().save(prj);
        HibernateUtils.commit(getHibernateSession());

        ProjectCache.initialize();
      }
    }
    catch (Exception ex)
    {
      String msg = "Error activating project";
      addActionError(msg, msg, ex, true);
    }
    return SUCCESS;
  }

}
