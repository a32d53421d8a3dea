/*
 * Caches the active projects in memory, loaded by one Hibernate query ordered by name, both as a
 * map keyed by id and as an unmodifiable list. load and getAll call initialize on first use, when
 * their field is still null. initialize can also be called again to rebuild both.
 */
package org.dramevel.webapp.services;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.Project;
import org.slf4j.LoggerFactory;

/**
 * Caches the active Projects.
 *
 */
public class ProjectCache {

  private static volatile Map<Long, Project> m_projectMap;
  private static List m_projects;

  private ProjectCache() {
  }

  public static synchronized void initialize() throws PgkbException {
    Session session = null;
    try {
      session = HibernateUtils.getSession();
      List projects = session.createQuery("from DbProject proj where proj.active = true order by proj.name").list();
      Map<Long, Project> projectMap = Maps.newHashMap();
      for (Object obj : projects) {
        Project proj = (Project)obj;
        projectMap.put(proj.getId(), proj);
      }
      // Both fields are replaced only after the whole map is built, so a failed query leaves any
      // earlier cache in place.
      m_projectMap = projectMap;
      m_projects = Collections.unmodifiableList(projects);
    } catch (Exception ex) {
      LoggerFactory.getLogger(ProjectCache.class).error("Error initializing", ex);
      throw new PgkbException("Error initializing", ex);
    } finally {
      HibernateUtils.close(session);
    }
  }

  public static Project load(long id) throws PgkbException {

    // Make sure everything is initialized.
    if (m_projectMap == null) {
      initialize();
    }
    // Returns null for an id that is not an active project.
    return m_projectMap.get(id);
  }

  public static Collection getAll() throws PgkbException {

    // Make sure everything is initialized.
    if (m_projects == null) {
      initialize();
    }
    return m_projects;
  }

}
