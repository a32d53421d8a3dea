/*
 * A named section of a tab that owns sets of directory and page paths, keeping each path's tab and
 * section links in step with its own.
 */
package org.dramevel.webapp.site;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a section in a tab.
 *
 */
public class Section extends PathInfo {
	private Tab m_tab;
	private String m_name;
	private Set<Path> m_dirs;
	private Set<Path> m_pages;


	public Tab getTab() {
		return m_tab;
	}

	/**
	 * Pushes the tab down to paths already added, so paths added before the section joined a tab
	 * still end up pointing at it.
	 */
	protected void setTab(Tab tab) {
		m_tab = tab;
		if (m_dirs != null) {
			for (Path path : m_dirs) {
				path.setTab(m_tab);
			}
		}

		if (m_pages != null) {
			for (Path path : m_pages) {
				path.setTab(m_tab);
			}
		}
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public Set<Path> getDirs() {
		return m_dirs;
	}

	public void setDirs(Set<Path> dirs) {
		m_dirs = dirs;
	}

	/**
	 * Marks the path as a directory and links it to this section and to the section's current tab,
	 * which may still be null.
	 */
	public void addDir(Path dir) {
		if (m_dirs == null) {
			m_dirs = new HashSet<>();
		}
		dir.setTab(m_tab);
		dir.setSection(this);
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
		page.setTab(m_tab);
		page.setSection(this);
		page.setIsDir(false);
		m_pages.add(page);
	}
}
