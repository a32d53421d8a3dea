package org.dramevel.webapp.webwork;

import com.google.common.collect.Sets;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureSet;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.LiteratureUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebWork action that gathers the literature shown for either a network or a single project. All
 * loading happens in prepare(), and the results are also published as request attributes.
 */
public class LoadPublicationsAction extends BasicAction implements HibernateAware, Preparable, Parameterizable {
  public static final String PARAM_BASE_URL = "baseUrl";
  private static final Logger sf_logger = LoggerFactory.getLogger(LoadProjectAction.class);
  private Long m_projectId;
  private String m_projectNickname;
  private String m_network;
  private String m_nickname;
  private String m_name;
  private Project m_project;
  private boolean m_canAddPublication;
  /**
   * A TreeSet keeps one entry per compareTo-equal value, so an article listed by several projects
   * appears once. Elements must be Comparable.
   */
  private SortedSet<Literature> m_literature = Sets.newTreeSet();


  /**
   * @param projectId The projectId to set.
   */
  public void setProjectId(Long projectId) {
    m_projectId = projectId;
  }


  /**
   * @param projectNickname The projectNickname to set.
   */
  public void setNickname(String projectNickname) {
    m_projectNickname = projectNickname;
  }


  /**
   * Sets the network the literature will belong too
   * @param networkName
   */
  public void setNetwork(String networkName) {
    m_network = networkName;
  }

  /**
   * @return Returns the project.
   */
  public Project getProject() {
    return m_project;
  }


  /**
   * Get project nickname.  The prepare() could have changed the project nickname to something valid.  Thus, we want to
   * explicitly keep track of the final nickname used to display information.
   * 
   * @return project nickname.
   */
  public String getNickname() {
    return m_nickname;

  }


  /**
   * Get project name.  The prepare() could have changed the project name to something valid.  Thus, we want to
   * explicitly keep track of the final project name used to display information.
   * 
   * @return project name.
   */
  public String getName() {
    return m_name;
  }


  /**
   * @return the loaded literature.
   */
  public Set<Literature> getLiterature() {
    return m_literature;
  }


  /**
   * If a user can add a publication onto a project
   * @return the ability to add publications to a project
   */
  public boolean getCanAddPublication() {
    return m_canAddPublication;
  }
  
  /*
   * (non-Javadoc)
   *
   * @see com.opensymphony.xwork.Preparable#prepare()
   */
  public void prepare() {
    // The base URL comes from the action's configured parameters. The bare URL is the default
    // redirect, and each branch below may replace it.
    String baseUrl = (String) getParams().get(PARAM_BASE_URL);
    setRedirect(baseUrl);
    
    try {

      // A network value wins over any project id or nickname. On this path no project or user is
      // looked at, so m_canAddPublication stays false.
      if (StringUtils.isNotEmpty(m_network)) {
        // If network is PGRN
        if (m_network.equals("PGRN")) {
          m_nickname = "PGRN";
          m_name = "Pharmacogenomics Research Network";
          setRedirect(baseUrl + "?network=" + m_network);
          loadAllLiteratures(true);
        // If network is set to something that is not PGRN
        } else {
          // Any network other than "PGRN" loads literature from every project and keeps the
          // redirect at the base URL.
          m_nickname = null;
          m_name = "All Contributors";
          loadAllLiteratures(false);
        }
      } else {
        if (m_projectId != null) {
          loadProject("from DbProject as proj where proj.id=?", m_projectId);
          setRedirect(baseUrl + "?projectId=" + m_projectId);
        } else if (StringUtils.isNotEmpty(m_projectNickname)) {
          loadProject("from DbProject as proj where proj.nickname=?", m_projectNickname);
          // loadProject replaces m_projectId with the matched project's id, so the redirect
          // carries the numeric id even for a nickname lookup.
          setRedirect(baseUrl + "?projectId=" + m_projectId);
        } else {
          addActionError("No Id or nickname specified specified.");
        }
        // m_project is still null here when no project matched or none was asked for.
        User user = getUser();
        if (user != null) {
          if (UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV)) {
            m_canAddPublication = true;
          } else if (UserUtils.isInProject(user, m_project)) {
            m_canAddPublication = true;
          }
        }
      }
      // This is skipped when a PgkbException was thrown above, so on that path no request
      // attributes are set.
      HttpServletRequest request = ServletActionContext.getRequest();
      if (request != null) {
        request.setAttribute("literature", m_literature);
        request.setAttribute("projectId", m_projectId);
      }
    } catch (PgkbException ex) {
      addActionError("Error loading project", null, ex, true);
    }
  }


  /**
   * Runs an HQL query with one positional parameter and takes the first row. Fills the project
   * fields and collects its articles. PMIDs that do not resolve to a Literature are skipped.
   */
  private void loadProject(String hql, Object arg) throws PgkbException {
    List rez = getHibernateSession().createQuery(hql).setParameter(0, arg).list();
    if (rez.size() == 0) {
      if (m_projectId != null) {
        addActionError("No project with the Id '" + m_projectId + "'");
      } else {
        addActionError("No project with the nickname '" + m_projectNickname + "'");
      }
    } else {
      m_project = (Project) rez.get(0);
      m_projectId = m_project.getId();
      m_nickname = m_project.getNickname();
      m_name = m_project.getName();
      // The literature set is looked up by the project's own id.
      LiteratureSet ls = (LiteratureSet) getHibernateSession().get(LiteratureSet.class, m_projectId);
      if (ls != null) {
        for (String pmid : ls.getPmids()) {
          Literature lit = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, pmid);
          if (lit != null) {
            m_literature.add(lit);
          }
        }
      }
      // Rows after the first are ignored and only logged.
      if (rez.size() > 1) {
        sf_logger.warn("More than one matching project: " + hql + " (" + arg + ")");
      }
    }
  }

  
  /**
   * Issues one get per project plus one lookup per PMID. Sets that are missing or have a null PMID
   * list are skipped.
   */
  private void loadAllLiteratures(boolean pgrnOnly) {
    // Get the optional PgrnOnly projects or all projects
    String query;
    if (pgrnOnly) {
      query = "select p.id from DbProject p where pgrnMember=true";
    } else {
      query = "select p.id from DbProject p";
    }
    List rez = getHibernateSession().createQuery(query).list();
    for (Object result : rez) {
      LiteratureSet litSet = (LiteratureSet) getHibernateSession().get(LiteratureSet.class, (Long) result);
      if (litSet != null && litSet.getPmids() != null) {
        for (String pmid : litSet.getPmids()) {
          Literature lit = LiteratureUtils.lookupLiterature(getHibernateSession(), LiteratureType.ARTICLE, pmid);
          if (lit != null) {
            m_literature.add(lit);
          }
        }
      }
    }
  }
}
