/*
 * Finds a project during prepare, by id or, when no id is given, by nickname, and exposes it
 * through getProject. Lookup failures are recorded as action errors instead of being thrown.
 */
package org.dramevel.webapp.webwork;

import com.opensymphony.xwork.Preparable;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.dramevel.model.user.Project;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a project based on an id or nickname.
 */
public class LoadProjectAction extends BasicAction implements HibernateAware, Preparable {
  private static final Logger sf_logger = LoggerFactory.getLogger(LoadProjectAction.class);

  private String m_projectId;
  private String m_projectNickname;
  private Project m_project;


  public LoadProjectAction() {
  }

  public String getId() {
    return m_projectId;
  }

  public void setId(String projectId) {
    m_projectId = projectId;
  }

  public String getNick() {
    return m_projectNickname;
  }

  public void setNick(String projectNickname) {
    m_projectNickname = projectNickname;
  }

  public Project getProject() {
    return m_project;
  }


  public void prepare() {
    Query query;
    // isNotEmpty accepts whitespace, so a blank id still takes priority over a nickname.
    if (StringUtils.isNotEmpty(m_projectId)) {
      query = getHibernateSession().createQuery("from DbProject as proj where proj.id=?");
      query.setString(0, m_projectId);
    } else if (StringUtils.isNotEmpty(m_projectNickname)) {
      query = getHibernateSession().createQuery("from DbProject as proj where proj.nickname=?");
      query.setString(0, m_projectNickname);
    } else {
      addActionError("No Id or nickname specified specified.");
      return;
    }

    try {
      List rez = query.list();
      // The message names whichever key was searched, checked in the same order as the query
      // choice above.
      if (rez.size() == 0) {
        if (StringUtils.isNotEmpty(m_projectId)) {
          addActionError("No project with the Id '" + m_projectId + "'");
        } else {
          addActionError("No project with the nickname '" + m_projectNickname +"'");
        }
      } else {
        // When several rows match, the first one is kept and a warning is logged.
        m_project = (Project)rez.get(0);
        if (rez.size() > 1) {
          sf_logger.warn("More than one project with the nickname '" + m_projectNickname + "'");
        }
      }
    } catch (Exception ex) {
      // Query failures, including database errors, become action errors and leave m_project null.
      addActionError(ex);
    }
  }
}
