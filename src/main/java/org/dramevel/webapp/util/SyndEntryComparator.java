package org.dramevel.webapp.util;

import com.sun.syndication.feed.synd.SyndEntry;

import java.util.Comparator;

/**
 * Sort SyndEntry by publish date (newest first), then by title and link.
 */
public class SyndEntryComparator implements Comparator<SyndEntry> {


  @Override
  public int compare(
      SyndEntry o1,
      SyndEntry o2) {
    // Every key compares o2 to o1, so dates, titles and links all sort descending. Date, title and
    // link must all be non-null.
    int rez = o2.getPublishedDate().compareTo(o1.getPublishedDate());
    if (rez != 0) {
      return rez;
    }

    rez = o2.getTitle().compareTo(o1.getTitle());
    if (rez != 0) {
      return rez;
    }

    return o2.getLink().compareTo(o1.getLink());
  }
}
