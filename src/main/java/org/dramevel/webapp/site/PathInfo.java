/*
 * Describes one site path and its access rules: required user and project privileges, visibility
 * by sign-in state or by a privilege, and a login redirect. The string setters turn configuration
 * text into privilege objects through lookupByName, and hasRestrictions and isVisible evaluate the
 * stored rules. Paths order by their path string.
 */
package org.dramevel.webapp.site;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.UserUtils;

public class PathInfo implements Comparable
{
	public static final String HIDE_IF_NOT_SIGNED_IN = "not-signed-in";
	public static final String HIDE_IF_SIGNED_IN = "signed-in";

	private String						m_path;
	private boolean						m_isDir;
	private Set<UserPrivilege>			m_requiredUserPrivileges;
	private ProjectPrivilege			m_requiredProjectPrivilege;
	private String						m_loginRedirect;
	private boolean						m_hideIfSignedIn;
	private boolean						m_hideIfNotSignedIn;
	private UserPrivilege				m_showReq;


	public String getPath()							{ return m_path; }
	public void setPath(String path)				{ m_path = path; }


	public boolean getIsDir()							{ return m_isDir; }
	public void setIsDir(boolean isDir)
	{
		m_isDir = isDir;
		// The slash is added only if the path is already set, so setPath must run first; a later
		// setPath replaces the slashed value.
		if (isDir && m_path != null && !m_path.endsWith("/"))
		{
			m_path += "/";
		}
	}
	
	/**
	 * When processing the object to determine if it is restricted, the Section path privileges
	 * must be used in conjunction with the requirements of the individual path.
	 *
	 * @return the user privileges required by this path
	 */
	public Set<UserPrivilege> getRequiredUserPrivileges()	{ return m_requiredUserPrivileges; }

	public void setRequiredUserPrivilege(Set<UserPrivilege> privileges) { m_requiredUserPrivileges = privileges; }
	public void setReqUserPriv(String priv) {
		if(priv != null) {
			// The set is created lazily and then added to, so repeated calls accumulate privileges
			// rather than replace them.
			if (m_requiredUserPrivileges == null)
				m_requiredUserPrivileges = new HashSet<UserPrivilege>();
			// Input such as "a, b,," yields lookups for "a" and "b": each piece is stripped of
			// surrounding whitespace and blank pieces are skipped.
			String[]	privs = priv.split(",");
			for (String p : privs)
			{
				if (StringUtils.isNotBlank(p))
					m_requiredUserPrivileges.add(UserPrivilege.lookupByName(StringUtils.strip(p)));
			}
		}
	}

	public ProjectPrivilege getRequiredProjectPrivilege()	{ return m_requiredProjectPrivilege; }
	public void setRequiredProjectPrivilege(ProjectPrivilege priv)	{ m_requiredProjectPrivilege = priv; }
	public void setReqProjectPriv(String priv)	{ m_requiredProjectPrivilege = ProjectPrivilege.lookupByName(priv); }

	public boolean hasRestrictions()
	{
		// An empty user privilege set counts as unrestricted, the same as null.
		return (getRequiredUserPrivileges() != null && !getRequiredUserPrivileges().isEmpty()) || getRequiredProjectPrivilege() != null;
	}
	
	public boolean getHideIfSignedIn()				{ return m_hideIfSignedIn; }
	public boolean getHideIfNotSignedIn()			{ return m_hideIfNotSignedIn; }
	public void setHideIf(String val)
	{
		// Only the two constant values set a flag; other values are ignored, and a flag is never
		// cleared once set.
		if (val != null)
		{
			if (val.equals(HIDE_IF_NOT_SIGNED_IN))
			{
				m_hideIfNotSignedIn = true;
			}
			else if (val.equals(HIDE_IF_SIGNED_IN))
			{
				m_hideIfSignedIn = true;
			}
		}
	}

	public UserPrivilege getShowRequirement() { return m_showReq; }
	public void setShowIf(String priv)
	{
		if (priv != null)
		{
			m_showReq = UserPrivilege.lookupByName(priv);
		}
	}
	
	public boolean isVisible(User user)
	{
		// Hidden when a hide flag matches the current sign-in state, or when a show requirement
		// exists that the user lacks; visible otherwise.
		return !((m_hideIfNotSignedIn && user == null) || (m_hideIfSignedIn && user != null) || (m_showReq != null && !UserUtils.hasPrivilege(user, m_showReq)));
	}


	public String getLoginRedirect()				{ return m_loginRedirect; }
	public void setLoginRedirect(String loginRedirect)	{ m_loginRedirect = loginRedirect; }


	@Override
	public String toString()
	{
		if (hasRestrictions())
			return m_path+" (restricted)";
		return m_path;
	}

	@Override
	public int compareTo(Object obj)
	{
		if (this == obj)
			return 0;

		// The cast is unchecked, so comparing with anything other than a PathInfo throws
		// ClassCastException.
		PathInfo p = (PathInfo)obj;
		return ComparatorUtils.compare(m_path, p.getPath());
	}
}
