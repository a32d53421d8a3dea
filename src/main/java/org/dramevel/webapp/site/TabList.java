package org.dramevel.webapp.site;

import java.util.ArrayList;

/**
 * List of tabs.
 *
 */
public class TabList extends ArrayList<Tab> {

	/**
	 * Gets the tab in the position requested
	 */
	public Tab getTab(int index) {
		// Same as get: an index out of range throws IndexOutOfBoundsException.
		return get(index);
	}

	/**
	 * Adds a tab to the end of the list.
	 */
	public void addTab(Tab tab) {
		add(tab);
	}
}
