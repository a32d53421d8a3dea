package org.dramevel.webapp.site;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dramevel.model.user.User;

/**
 * Represents a tab in the site map.
 *
 */
public class Tab {
	private String m_name;
	private boolean m_hideIfSignedIn;
	private boolean m_hideIfNotSignedIn;
	private Path m_mainPage;
	private Set<Path> m_dirs;
	private Set<Path> m_pages;
	private List<Section> m_sections;


	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public boolean getHideIfSignedIn() {
		return m_hideIfSignedIn;
	}

	public boolean getHideIfNotSignedIn() {
		return m_hideIfNotSignedIn;
	}

	/**
	 * Values other than "not-signed-in" and "signed-in" are ignored. Flags are only ever set,
	 * never cleared, so repeated calls combine.
	 */
	public void setHideIf(String val) {
		if (val != null) {
			if (val.equals("not-signed-in")) {
				m_hideIfNotSignedIn = true;
			}
			else if (val.equals("signed-in")) {
				m_hideIfSignedIn = true;
			}
		}
	}

	/**
	 * This method decides if this tab is available to a given visitor.
	 * @param user the current user, or null if non-logged in.
	 * @return true if available.
	 */
	public boolean isVisible(User user) {
		// If both flags are set, the tab is hidden from everyone.
		return (!m_hideIfNotSignedIn || user != null) && (!m_hideIfSignedIn || user == null);
	}

	/**
	 * This method decides if this tab has multiple sections available to a given visitor.
	 * @param user the current user, or null if non-logged in.
	 * @return true if multiple sections are available.
	 */
	public boolean hasMultipleVisibleSections(User user) {
		if (m_sections != null) {
			int count = 0;
			for (Section section : m_sections) {
				// The count only grows for visible sections, and the loop returns as soon as a
				// second one is found.
				if (section.isVisible(user) && ++count > 1) {
					return true;
				}
			}
		}
		return false;
	}

	public Path getMainPage() {
		return m_mainPage;
	}

	public void setMainPage(Path mainPage) {
		m_mainPage = mainPage;
	}

	public Set<Path> getDirs() {
		return m_dirs;
	}

	public void setDirs(Set<Path> dirs) {
		m_dirs = dirs;
	}

	/**
	 * Sets the tab but no section on the path, unlike Section.addDir.
	 */
	public void addDir(Path dir) {
		if (m_dirs == null) {
			m_dirs = new HashSet<>();
		}
		dir.setTab(this);
		dir.setIsDir(true);
		m_dirs.add(dir);
	}

	public Set<Path> getPages() {
		return m_pages;
	}

	public void setPages(Set<Path> pages) {
		m_pages = pages;
	}

	public void addPage(Path page) {
		if (m_pages == null) {
			m_pages = new HashSet<>();
		}
		page.setTab(this);
		page.setIsDir(false);
		m_pages.add(page);
	}

	public List<Section> getSections() {
		return m_sections;
	}

	public void setSections(List<Section> sections) {
		m_sections = sections;
	}

	/**
	 * Attaching the section also gives its existing dirs and pages this tab.
	 */
	public void addSection(Section section) {
		if (m_sections == null) {
			m_sections = new ArrayList<>();
		}
		section.setTab(this);
		m_sections.add(section);
	}
}
