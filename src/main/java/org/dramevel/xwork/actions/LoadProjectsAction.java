/*
 * Builds the project lists for a page: a "consortia" type keeps only consortium projects, and any
 * other type keeps all of them. It also queries users whose profile has a pseudo-project other
 * than NA. The projects list must be set through setProjects before execute runs.
 */
package org.dramevel.xwork.actions;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.api.user.PseudoProject;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.xwork.ProjectsAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadProjectsAction extends BasicAction implements ProjectsAware {
	enum ProjectType {
		ALL, CONSORTIA;
	}
	private static final Logger sf_logger = LoggerFactory.getLogger(LoadProjectsAction.class);
	private ProjectType m_type = ProjectType.ALL;
	private String m_orderBy;
	private boolean m_includeDefunctProjects;
	private List<Project> m_projects;
	private List<Project> m_selectedProjects;
	private List<User> m_pseudoProjects;


	public void setType(String type) {
		// Null becomes an empty string and matching ignores case and surrounding spaces; any value
		// other than "consortia" leaves the type at ALL.
		type = StringUtils.trimToEmpty(type).toLowerCase();
		if (type.equals("consortia"))
			m_type = ProjectType.CONSORTIA;
	}

	@Override
	public String getOrderBy() {
		return m_orderBy;
	}

	@Override
	public void setOrderBy(String orderBy) {
		m_orderBy = orderBy;
	}

	@Override
	public boolean isIncludeDefunctProjects() {
		return m_includeDefunctProjects;
	}

	public void setIncludeDefunctProjects(boolean includeDefunctProjects) {
		m_includeDefunctProjects = includeDefunctProjects;
	}

	@Override
	public List<Project> getProjects() {
		return m_projects;
	}

	@Override
	public void setProjects(List<Project> projects) {
		m_projects = projects;
	}

	public List<Project> getSelectedProjects() {
		return m_selectedProjects;
	}

	public List<User> getPseudoProjects() {
		return m_pseudoProjects;
	}

	public String execute() {
		if (m_type == ProjectType.CONSORTIA) {
			m_selectedProjects = Lists.newArrayList();
			// Fails with a NullPointerException if no projects were set.
			for (Project p: m_projects) {
				if (p.isConsortium())
					m_selectedProjects.add(p);
			}
		} else {
			// The selected list is the same list object as the projects list, not a copy.
			m_selectedProjects = m_projects;
		}

		try {
			// Positional parameter 0 binds PseudoProject.NA to the single placeholder.
			m_pseudoProjects = getHibernateSession().createQuery("" +
					"select user from DbUser user, DbProfile profile " +
					"where profile.pseudoProject != ? and profile.userId = user.userId").setParameter(0, PseudoProject.NA).list();
		} catch (Exception ex) {
			sf_logger.error("Error getting pseudo-projects", ex);
			// A query failure is logged and shown as an action error, but SUCCESS is still
			// returned, with the pseudo-projects left null.
			addActionError(getText("err.default"));
		}
		return SUCCESS;
	}
}
