/*
 * Browses every index document matched by a canned query read from the message resource
 * <browseKey>.search, either as one flat sorted set or grouped into tabs by first character.
 * Results are cached in application-scope WeakHashMaps keyed by browse key, with a per-key build
 * timestamp. A cached entry is rebuilt when the search index timestamp read in prepare is after
 * it, so prepare must have set m_indexLastUpdated before execute builds anything. execute then
 * pages the selected set with calculatePaging and copies the visible slice into
 * m_selectedDisplayResults.
 */
package org.dramevel.webapp.webwork.search;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopScoreDocCollector;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneUtils;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses by term.  Expects there to be a type.title, type.itemDescription, type.search properties.
 */
public class BrowseAction extends AbstractSearchAction implements Parameterizable, Preparable {
  private static final Logger sf_logger = LoggerFactory.getLogger(BrowseAction.class);

  private static final String sf_paramBrowseAlpha = "browseAlpha";
  private static final String sf_propTitleSuffix = ".title";
  private static final String sf_propItemDescriptionSuffix = ".itemDescription";
  private static final String sf_propSearchSuffix = ".search";
  private static final String sf_propTabSuffix = ".initialTab";
  // application context keys are derived from this class's fully-qualified name
  private static final String sf_appBrowserKey = BrowseAction.class.getName();
  private static final String sf_appBrowserAlphaKey = BrowseAction.class.getName() + ".alpha";
  /**
   * Despite the name, this is the full class name plus ".timestamp"; it is appended after the
   * browse key. Both buildIndex and buildAlphaIndex read and write this same per-key entry.
   */
  private static final String sf_appBrowserTimestampSuffix = BrowseAction.class.getName() + ".timestamp";
  /**
   * Holds result totals per browse key. Its monitor is also the lock execute takes around building
   * the index, which keeps the shared application-scope cache maps from being changed by two
   * requests at once.
   */
  private static final Map<String, Integer> sf_browseTotals = Collections.synchronizedMap(Maps.<String, Integer>newHashMap());

  private boolean m_isBrowseAlpha;
  private String m_browseKey;
  /**
   * Selects the letter group in alpha mode. If no group has this key, buildAlphaIndex falls back
   * to the first group.
   */
  private String m_opt = "A";   // default to "A" for alpha
  private String m_title;
  private String m_initialTab;
  private String m_itemDescription;
  private String m_returnType;

  private IndexSearcher m_searcher;
  private Date m_indexLastUpdated;
  private SortedMap<String, SortedSet<LuceneAccessionIdentifier>> m_results;
  private SortedSet<LuceneAccessionIdentifier> m_selectedResults;
  private List<LuceneAccessionIdentifier> m_selectedDisplayResults = Lists.newArrayList();
  private String m_lexicalError;
  /**
   * Integer formatting with grouping for the default locale, e.g. 12345 shows as "12,345" in an
   * English locale.
   */
  private NumberFormat m_numFormat = NumberFormat.getIntegerInstance();


  public boolean isBrowseAlpha() {
    return m_isBrowseAlpha;
  }

  public String getBrowseKey() {
    return m_browseKey;
  }

  public void setBrowseKey(String browseKey) {
    m_browseKey = browseKey;
  }

  public String getOpt() {
    return m_opt;
  }

  public void setOpt(String opt) {
    m_opt = opt;
  }

  public String getFormattedTotal() {
    return m_numFormat.format(getTotal());
  }

  public String getFormattedBrowseTotal() {
    return m_numFormat.format(sf_browseTotals.get(m_browseKey));
  }

  public String getTitle() {
    return m_title;
  }

  public String getItemDescription() {
    return m_itemDescription;
  }

  public void setReturnType(String returnType) {
    m_returnType = returnType;
  }
  public Date getIndexLastUpdated() {
    return m_indexLastUpdated;
  }

  /**
   * Gets all the results.
   */
  public Map<String, SortedSet<LuceneAccessionIdentifier>> getResults() {
    return m_results;
  }

  /**
   * Gets the "selected" result.
   */
  public SortedSet<LuceneAccessionIdentifier> getSelectedResults() {
    return m_selectedResults;
  }

  /**
   * Gets the results to display.
   */
  public List<LuceneAccessionIdentifier> getSelectedDisplayResults() {
    return m_selectedDisplayResults;
  }

  /**
   * Gets the number of items for the given entry.
   */
  public int getCount(String opt) {
    // m_results is filled only by buildAlphaIndex, so counts are meaningful only in alpha mode.
    SortedSet<LuceneAccessionIdentifier> entries = m_results.get(opt);
    if (entries == null) {
      return 0;
    }
    return entries.size();
  }

  public String getLexicalError() {
    return m_lexicalError;
  }

  /**
   * Do any preparation before the action is run.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void prepare() {
    // get the "last modified" date of the search index
    Map<String, Object> application = ActionContext.getContext().getApplication();
    try {
      // This timestamp decides staleness of the cached browse data; if reading it fails, it stays
      // null.
      m_indexLastUpdated = WebUtils.getSearchIndexTimestamp(application);
    } catch (PgkbException ex) {
      addActionError("Error accessing search index", null, ex, true);
    }

    // keep the browse key for later
    appendToQueryArgs("browseKey", m_browseKey);
  }

  /**
   * Loads the page.
   */
  public String load() {
    return getResultType();
  }

  /**
   * Executes the action.
   */
  @Override
  @SuppressWarnings("unchecked")
  public String execute() {
    try {
      if (m_browseKey == null) {
        // A missing key is reported as an error but still returns the configured result type, not
        // INPUT.
        addActionError(getText("err.valid.browseKey.required"));
        return getResultType();
      }
      Map<String, String> params = (Map)getParams();
      // browseAlpha comes from the action's configured params (Parameterizable), not from the
      // request.
      m_isBrowseAlpha = Boolean.parseBoolean(params.get(sf_paramBrowseAlpha));
      m_title = getText(m_browseKey+sf_propTitleSuffix);
      m_itemDescription = getText(m_browseKey+sf_propItemDescriptionSuffix);
      // getText hands back the key itself when no such property exists, so an unchanged key leaves
      // initialTab null.
      m_initialTab = getText(m_browseKey+sf_propTabSuffix).equals((m_browseKey+sf_propTabSuffix)) ? null : getText(m_browseKey+sf_propTabSuffix);

      Map<String, Object> application = ActionContext.getContext().getApplication();
      m_searcher = WebUtils.getSearcher(application);

      // alpha browse
      if (m_isBrowseAlpha) {
        synchronized (sf_browseTotals) {
          buildAlphaIndex(application);
        }
        // With exactly one letter group, opt is switched to it so the query args and tab match
        // what is shown.
        if (m_results.size() == 1) {
          m_opt = m_results.firstKey();
        }
      } else {
        synchronized (sf_browseTotals) {
          buildIndex(application);
        }
      }

      // do the paging
      int total = 0;
      if (m_selectedResults != null) {
        total = m_selectedResults.size();
      }
      // The selected set size is both the chunk and the overall total. Example: 45 results at 20
      // per page gives pages 0 to 2, and startIndex 40 gives stopIndex 45.
      calculatePaging(total, total);
      if (m_selectedResults != null) {
        // A SortedSet has no positional access, so it is copied to an array to take the startIndex
        // to stopIndex slice.
        Object[] all = m_selectedResults.toArray();
        for (int x=getStartIndex(); x < getStopIndex(); x++) {
          m_selectedDisplayResults.add((LuceneAccessionIdentifier)all[x]);
        }
      }

      // add the option to the request
      appendToQueryArgs("opt", m_opt);

      // add to request so it will show up in header
      HttpServletRequest httpRequest = ServletActionContext.getRequest();
      if (httpRequest != null) {
        httpRequest.setAttribute("title", m_title);
        httpRequest.setAttribute("initialTab", m_initialTab);
      }
    } catch (Exception ex) {
      // Any failure is only logged; the normal result type is still returned, with whatever state
      // was set so far.
      sf_logger.error("Error performing browse", ex);
    }

    return getResultType();
  }

  /**
   * Gets the appropriate result type.  Defaults to "success".
   */
  private String getResultType() {
    if (StringUtils.isEmpty(m_returnType)) {
      return SUCCESS;
    }
    return m_returnType;
  }

  /**
   * Builds the full index.
   */
  @SuppressWarnings("unchecked")
  private void buildIndex(Map<String, Object> application) {
    // WeakHashMap entries can disappear once their key String is otherwise unreachable; the next
    // request then finds no cache and rebuilds.
    Map<String, SortedSet<LuceneAccessionIdentifier>> browserData = (Map<String, SortedSet<LuceneAccessionIdentifier>>)application.get(sf_appBrowserKey);
    if (browserData == null) {
      browserData = new WeakHashMap<>();
      application.put(sf_appBrowserKey, browserData);
    }

    // see if the data is cached already
    m_selectedResults = browserData.get(m_browseKey);
    Date timestamp = (Date)application.get(m_browseKey + sf_appBrowserTimestampSuffix);

    // only re-run the search if the index has been updated
    if (m_selectedResults == null || timestamp == null || m_indexLastUpdated.after(timestamp)) {
      m_selectedResults = doSearch(application);
      // When the search fails, nothing is cached, and the null selection gives the paging a total
      // of 0.
      if (m_selectedResults == null) {
        return;
      }
      browserData.put(m_browseKey, m_selectedResults);
      // The stamp is the build time, not the index time, so it stays valid until the index is
      // updated again.
      application.put(m_browseKey + sf_appBrowserTimestampSuffix, new Date());
      sf_browseTotals.put(m_browseKey, m_selectedResults.size());
    }
  }

  /**
   * Builds the alphabetical index.
   */
  @SuppressWarnings("unchecked")
  private void buildAlphaIndex(Map<String, Object> application) {
    Map<String, SortedMap<String, SortedSet<LuceneAccessionIdentifier>>> browserData = (Map<String, SortedMap<String, SortedSet<LuceneAccessionIdentifier>>>)application.get(sf_appBrowserAlphaKey);
    if (browserData == null) {
      browserData = new WeakHashMap<>();
      application.put(sf_appBrowserAlphaKey, browserData);
    }

    // see if the data is cached already
    m_results = browserData.get(m_browseKey);
    Date timestamp = (Date)application.get(m_browseKey + sf_appBrowserTimestampSuffix);

    // only re-run the search if the index has been updated
    if (m_results == null || timestamp == null || m_indexLastUpdated.after(timestamp)) {
      // A TreeMap keeps the group keys sorted; "#" sorts before the uppercase letters in String
      // order.
      m_results = Maps.newTreeMap();
      SortedSet<LuceneAccessionIdentifier> luceneObjs = doSearch(application);
      if (luceneObjs == null) {
        return;
      }
      for (LuceneAccessionIdentifier accId : luceneObjs) {
        String firstLetter = null;
        // Non-gene names are scanned for the first letter or digit, skipping other characters.
        // Example: "(+)-2-abc" reaches '2' first and goes under "#".
        if (accId.getObjectType() != ObjectType.GENE) {
          char[] name = accId.getName().toCharArray();
          for (char c : name) {
            if (Character.isDigit(c)) {
              firstLetter = "#";
              break;
            } else if (Character.isLetter(c)) {
              firstLetter = String.valueOf(c).toUpperCase();
              break;
            }
          }
          if (firstLetter == null) {
            // Objects with no letter or digit are left out of every group, but they are still
            // counted in the total stored below.
            sf_logger.error("Name has no letter or digit: "+accId.getAccessionId());
            continue;
          }
        } else {
          if (accId.getSymbol() == null) {
            sf_logger.error("Gene symbol is null: "+accId.getAccessionId());
            continue;
          }

          // Genes use the symbol's very first character with no skipping. A leading digit maps to
          // "#", e.g. "5A..." becomes "#".
          firstLetter = accId.getSymbol().substring(0, 1).toUpperCase();
          if (Character.isDigit(firstLetter.toCharArray()[0])) {
            firstLetter = "#";
          }
        }

        // get the letter's set
        SortedSet<LuceneAccessionIdentifier> objSet = m_results.get(firstLetter);
        if (objSet == null) {
          // The TreeSet orders entries by LuceneAccessionIdentifier's natural ordering, so each
          // group comes out sorted.
          objSet = Sets.newTreeSet();
          m_results.put(firstLetter, objSet);
        }

        // add the object
        objSet.add(accId);
      }
      browserData.put(m_browseKey, m_results);
      application.put(m_browseKey + sf_appBrowserTimestampSuffix, new Date());
      // The total is the raw hit count, including any objects skipped above for having no usable
      // first character.
      sf_browseTotals.put(m_browseKey, luceneObjs.size());
    }

    // Runs for both cached and freshly built data. An unknown opt falls back to the first group,
    // and an empty map leaves the selection null.
    m_selectedResults = m_results.get(m_opt);
    if (m_selectedResults == null && !m_results.isEmpty()) {
      m_selectedResults = m_results.get(m_results.firstKey());
    }
  }

  /**
   * Performs the search.
   */
  @SuppressWarnings("unchecked")
  private SortedSet<LuceneAccessionIdentifier> doSearch(Map<String, Object> application) {
    String searchText = getText(m_browseKey + sf_propSearchSuffix);
    try {
      // KeywordAnalyzer keeps each query term as a single unanalyzed token; unqualified terms
      // search the "content" field.
      Analyzer analyzer = new KeywordAnalyzer();
      QueryParser parser = new QueryParser(LuceneUtils.LUCENE_VERSION, "content", analyzer);
      Query query = parser.parse(searchText);
      int hitsPerPage = 200;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
      m_searcher.search(query, collector);

      // Two passes: the first collects up to 200 hits and reports the true total. Example: 750
      // total hits triggers a second search sized to collect all 750.
      int totalHits = collector.getTotalHits();
      // make sure we get them all
      if (totalHits > hitsPerPage) {
        collector = TopScoreDocCollector.create(totalHits, true);
        m_searcher.search(query, collector);
      }

      return LuceneUtils.getResultSet(m_searcher, collector.topDocs().scoreDocs);
    } catch (ParseException ex) {
      // A query syntax error is kept for display as a lexical error rather than an action error;
      // the method then returns null.
      m_lexicalError = ex.getMessage();
    } catch (Exception ex) {
      addActionError(getText("err.default"));
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Error performing search", ex);
      }
      // Other failures add a generic error and release the shared search resources so they can be
      // reopened later.
      WebUtils.releaseSearchResources(application);
    }
    return null;
  }

  public String getInitialTab() {
    return m_initialTab;
  }
}
