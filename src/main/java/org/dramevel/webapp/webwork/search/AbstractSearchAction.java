package org.dramevel.webapp.webwork.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Base class for search query actions.
 */
public class AbstractSearchAction extends BasicAction {
  private boolean m_showScore;
  private int m_total;
  private int m_resultsPerPage = 20;
  private int m_startIndex;
  private int m_stopIndex;
  private List<Integer> m_pages = new ArrayList<>();
  private StringBuilder m_queryArgs = new StringBuilder();

  /**
   * Should scores be shown.
   */
  public boolean isShowScore() {
    return m_showScore;
  }

  /**
   * Show scores.
   */
  public void setShowScore(boolean showScore) {
    m_showScore = showScore;
  }

  /**
   * Total number of (valid) results.
   */
  public int getTotal() {
    return m_total;
  }

  /**
   * Number of results per page to display at a time.
   */
  public int getResultsPerPage() {
    return m_resultsPerPage;
  }

  /**
   * Sets the number of results per page to display at a time.
   */
  public void setResultsPerPage(int resultsPerPage) {
    m_resultsPerPage = resultsPerPage;
  }

  /**
   * Start index into the results.
   */
  public int getStartIndex() {
    return m_startIndex;
  }

  /**
   * Sets the start index into the results.
   */
  public void setStartIndex(int startIndex) {
    m_startIndex = startIndex;
  }

  /**
   * Stop index into the results.
   */
  public int getStopIndex() {
    return m_stopIndex;
  }

  /**
   * Are there any more results to display.
   */
  public boolean hasNext() {
    // A total of zero also reports true, so an empty result still counts as having more to show.
    return (m_total == 0) || m_stopIndex < m_total;
  }

  /**
   * Should the "previous" link be displayed.
   */
  public boolean hasPrevious() {
    return m_startIndex > 0;
  }

  /**
   * Gets the index to the previous set of results.
   */
  public int getPreviousIndex() {
    // This never goes below zero. For example, start 10 with 20 per page gives 0.
    return Math.max(0, m_startIndex - m_resultsPerPage);
  }

  /**
   * Should the list, or pages, be shown.
   */
  public boolean isShowList() {
    // The page list is shown only when there are three or more pages.
    return m_pages.size() > 2;
  }

  /**
   * List of pages, for paginating the results.
   */
  public List<Integer> getPages() {
    return m_pages;
  }

  /**
   * Gets the query arguments that were used to run the search.
   */
  public String getJsEscapedQueryArgs() {
    return WebUtils.escapeJavaScript(m_queryArgs.toString());
  }

  /**
   * Appends to the base query string.
   */
  void appendToQueryArgs(String name, String value) {
    // Empty values are skipped. Pairs are joined with "&" and the value is URL-encoded, e.g.
    // "browseKey=x&opt=A".
    if (StringUtils.isNotEmpty(value)) {
      if (m_queryArgs.length() != 0) {
        m_queryArgs.append("&");
      }
      m_queryArgs.append(name).append("=").append(urlEncode(value));
    }
  }

  /**
   * Checks whether a Lucene result object has any alternate names.
   */
  public boolean hasAlternateNames(LuceneAccessionIdentifier accId) {
    // True if either AlternateName or BrandMixture has at least one value.
    String [] values = accId.getDocument().getValues("AlternateName");
    if (values != null) {
      if (values.length > 0) {
        return true;
      }
    }

    values = accId.getDocument().getValues("BrandMixture");
    if (values != null) {
      if (values.length > 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * Creates a string like: foo, bar.
   */
  public String getAlternateNames(LuceneAccessionIdentifier accId) {
    StringBuilder nameBuilder = new StringBuilder();

    String [] names = accId.getDocument().getValues("AlternateName");
    // BrandMixture is used only when AlternateName is absent or has no values.
    if (names == null || names.length == 0) {
      names = accId.getDocument().getValues("BrandMixture");
    }
    if (names != null) {
      for (String name : names) {
        if (nameBuilder.length() > 0) {
          nameBuilder.append(", ");
        }
        nameBuilder.append(name);
        // The name that crosses 200 characters is kept whole before "...", so the result can run
        // past 200.
        if (nameBuilder.length() > 200) {
          nameBuilder.append("...");
          break;
        }
      }
    }

    return nameBuilder.toString();
  }

  public String[] getAlternateSymbols(LuceneAccessionIdentifier accId) {
    return accId.getDocument().getValues("AlternateSymbol");
  }

  public String getSubmissionType(LuceneAccessionIdentifier accId) {
    // Only the first SubmissionType value is returned.
    return accId.getDocument().getValues("SubmissionType")[0];
  }

  /**
   * Calculates how paging will happen for the results in the chunk.
   */
  void calculatePaging(int totalInChunk, int maxTotal) {
    // The total is set even for an empty chunk. Start and stop change only when the chunk has
    // results.
    m_total = maxTotal;
    if (totalInChunk > 0) {
      // number of "pages" we will have
      int numPages = totalInChunk/m_resultsPerPage;
      if (totalInChunk % m_resultsPerPage > 0) {
        numPages++;
      }
      for (int x=0; x < numPages; x++) {
        // Pages are appended to the existing list, so each call adds to it.
        m_pages.add(x);
      }

      // don't show anything that isn't in the result list
      m_startIndex = Math.min(m_startIndex, totalInChunk);
      // For example, start 40 in a chunk of 45 at 20 per page gives stop 45.
      m_stopIndex = Math.min(m_startIndex + m_resultsPerPage, totalInChunk);
    }
  }
}
