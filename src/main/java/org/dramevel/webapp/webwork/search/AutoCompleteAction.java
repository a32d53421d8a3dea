/*
 * Serves autocomplete suggestions for one ObjectType as plain text, one suggestion per line. One
 * AutoCompleteHelper per type is cached in static maps shared by all requests, together with the
 * index directory's modification time when the helper was opened. A helper is closed and reopened
 * once the directory's lastModified moves past that time. ajax holds the lock on the helper map
 * for the whole lookup, and that lock is what guards both static maps.
 */
package org.dramevel.webapp.webwork.search;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.util.autocomplete.AutoCompleteHelper;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search "autocomplete" AJAX call, for ObjectType only.
 */
public class AutoCompleteAction extends BasicAction {

  private static final Logger sf_logger = LoggerFactory.getLogger(AutoCompleteAction.class);
  private static final int sf_numHits = 30;
  /**
   * Plain HashMaps shared across requests; they are touched only in getAutoCompleteHelper, which
   * is reached only from inside the synchronized block in ajax.
   */
  private static final Map<ObjectType, Date> sf_timestampMap = Maps.newHashMap();
  private static final Map<ObjectType, AutoCompleteHelper> sf_autocompleteMap = Maps.newHashMap();

  private String m_query;
  private ObjectType m_type;
  private boolean m_isSortByAlpha = false;

  public void setType(ObjectType type) {
    m_type = type;
  }

  public String getQuery() {
    return m_query;
  }

  public void setQuery(String query) {
    m_query = query;
  }

  public void setIsSortByAlpha(boolean value) {
    m_isSortByAlpha = value;
  }

  public boolean getIsSortByAlpha() {
    return m_isSortByAlpha;
  }

  /**
   * Gets an autocomplete helper for the given ObjectType.
   */
  private AutoCompleteHelper getAutoCompleteHelper(ObjectType type) throws PgkbException {
    File indexDir = AutoCompleteHelper.getAutoCompleteIndexDirectory(type);
    Date indexLastUpdated = sf_timestampMap.get(type);
    AutoCompleteHelper ac = null;
    // No timestamp means this type was never opened, so the helper is created below. Example:
    // opened when the directory time was 1000 ms; once it reads 2000 ms, 1000 < 2000 and the
    // helper is replaced.
    if (indexLastUpdated != null) {
      ac = sf_autocompleteMap.get(type);
      if (ac != null && indexLastUpdated.getTime() < indexDir.lastModified()) {
        try {
          // A failed close is only logged; the stale helper is dropped from the map either way.
          ac.close();
        } catch (IOException ex) {
          sf_logger.warn("Error closing searcher", ex);
        }
        sf_autocompleteMap.remove(type);
        ac = null;
      }
    }

    if (ac == null) {
      ac = new AutoCompleteHelper(indexDir);
      sf_autocompleteMap.put(type, ac);

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Created new autocomplete helper.");
      }
      // The stored time is the directory's own lastModified, so the next comparison is against the
      // index that was actually opened.
      indexLastUpdated = new Date(indexDir.lastModified());
      sf_timestampMap.put(type, indexLastUpdated);
    }
    return ac;
  }

  /**
   * Returns a simple TEXT stream with the list of suggestions, one on each line.
   */
  public String ajax() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("in ajax()....");
    }
    StringBuilder suggestions_buf = new StringBuilder();
    try {
      synchronized (sf_autocompleteMap) {
      AutoCompleteHelper auto = getAutoCompleteHelper(m_type);
      String[] suggestions = null;
      if (StringUtils.isNotBlank(m_query)) {
        // lowercase the search terms
        m_query = m_query.toLowerCase();
        // Popularity order is the default; alphabetical order is used only when isSortByAlpha is
        // set. Both return at most sf_numHits (30) entries.
        if (!m_isSortByAlpha) {
          suggestions = auto.suggestByPopularity(m_query, sf_numHits);
        } else {
          suggestions = auto.suggestByAlpha(m_query, sf_numHits);
        }
      }
      // suggestions stays null for a blank query, which yields an empty response body.
      if (suggestions != null) {
        for (String word : suggestions) {
          suggestions_buf.append(word).append("\n");
        }
      } else {
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Cannot find any suggestion");
        }
      }
      }
    } catch (PgkbException ex) {
      // Errors are only logged; the caller still gets the ajaxResult, with an empty body.
      sf_logger.error("Failed to get suggestions", ex);
    }
    setAjaxResult(suggestions_buf.toString());
    return "ajaxResult";
  }
}
