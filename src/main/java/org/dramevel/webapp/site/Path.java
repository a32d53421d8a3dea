/*
 * A PathInfo placed in a tab and a section, whose privilege requirements fall back to the
 * section's when the path declares none itself.
 */
package org.dramevel.webapp.site;

import java.util.Set;

import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.UserPrivilege;

public class Path extends PathInfo
{
	private Tab			m_tab;
	private Section		m_section;


	public Tab getTab()								{ return m_tab; }
	protected void setTab(Tab tab)					{ m_tab = tab; }
	
	public Section getSection()						{ return m_section; }
	protected void setSection(Section section)		{ m_section = section; }


	@Override
	public Set<UserPrivilege> getRequiredUserPrivileges() {
		Set<UserPrivilege> privs = super.getRequiredUserPrivileges();
		// Only a null set falls back; an empty set on the path is returned as is, which
		// hasRestrictions treats as unrestricted.
		if (privs == null && m_section != null)
		{
			privs = m_section.getRequiredUserPrivileges();
		}
		return privs;
	}

	@Override
	public ProjectPrivilege getRequiredProjectPrivilege() {
		ProjectPrivilege priv = super.getRequiredProjectPrivilege();
		if (priv == null && m_section != null)
		{
			return m_section.getRequiredProjectPrivilege();
		}
		return priv;
	}

}
