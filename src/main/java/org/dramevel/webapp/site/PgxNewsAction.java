/*
 * Web action that keeps a small, process-wide set of recent RSS entries and refreshes it from a
 * remote feed at most once every ten minutes. The entries and the last-check time are static, so
 * every action instance shares one cache.
 */
package org.dramevel.webapp.site;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.dramevel.webapp.util.SyndEntryComparator;
import org.dramevel.xwork.actions.BasicAction;

/**
 * XWork-compatible action that handles retrieval and storage of news items
 * from Yahoo Pipes.
 */
public class PgxNewsAction extends BasicAction {
	private static SortedSet<SyndEntry>	s_entries = new TreeSet<SyndEntry>(new SyndEntryComparator());
	private static long s_lastCheckedTime = 0L;
	private int	m_maxEntries = 4;

	public SortedSet<SyndEntry> getEntries() {
		return s_entries;
	}

	public int getMaxEntries() {
		return m_maxEntries;
	}

	public void setMaxEntries(int maxEntries) {
		m_maxEntries = maxEntries;
	}
	
	public String execute() {
		// The timestamp is set before fetching, so a failed fetch is also not retried until ten
		// minutes have passed.
		if (System.currentTimeMillis() - s_lastCheckedTime < 600000L) { // check interval - 10 min
			return "success";
		}
		s_lastCheckedTime = System.currentTimeMillis();

		Date minDate = null;
		// Only feed entries published on or after the date of the last cached entry, in comparator
		// order, are kept; when the cache is empty, all entries are kept.
		if (!s_entries.isEmpty()) {
			minDate = s_entries.last().getPublishedDate();
		}

		try {
			URL						feedUrl = new URL("http://pipes.yahoo.com/pipes/pipe.run?_id=MmJtQF2Q3RGNxSX46icw5g&_render=rss");
			SyndFeedInput 			input = new SyndFeedInput();
			XmlReader				reader = new XmlReader(feedUrl);
			SyndFeed 				feed;
			try {
				feed = input.build(reader);
			}
			finally {
				reader.close();
			}

            SortedSet<SyndEntry> entries = new TreeSet<SyndEntry>(new SyndEntryComparator());
			Iterator 				ii = feed.getEntries().iterator();
			while (ii.hasNext()) {
				SyndEntry entry = (SyndEntry)ii.next();
				if (minDate == null || !entry.getPublishedDate().before(minDate)) {
					entries.add(entry);
				}
			}

			Object[]	entryArray = entries.toArray();	
			// Trims to the first m_maxEntries in comparator order: with 6 entries and a maximum of
			// 4, headSet of the entry at index 4 keeps indexes 0 to 3.
			if (entryArray.length > m_maxEntries) {
				s_entries = entries.headSet((SyndEntry)entryArray[m_maxEntries]);
			}
			else {
				s_entries = entries;
			}
		}
		catch (Exception ex) {
			// On any failure the error is attached to the action and the cached entries stay as
			// they were.
			addActionError(ex);
		}
		
		return "success";
	}
}
