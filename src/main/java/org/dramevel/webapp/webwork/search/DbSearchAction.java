package org.dramevel.webapp.webwork.search;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneParseException;
import org.dramevel.util.LuceneQueryBuilder;
import org.dramevel.util.LuceneUtils;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebWork action for searching the Lucene index.
 */
public class DbSearchAction extends AbstractSearchAction implements Parameterizable, Preparable {
  /**
   * Key in the action's configured parameters. When present, prepare() opens the searcher on this
   * directory instead of the default index.
   */
  public static final String PARAM_INDEX_PATH = "indexPath";

  private static final Logger sf_logger = LoggerFactory.getLogger(DbSearchAction.class);
  // pattern for searching "<space>*1" and anything that follows
  private static final Pattern sf_starAllelePattern1 = Pattern.compile("\\s\\*(\\d+.*)");
  // pattern for searching "/*1" and anything that follows
  private static final Pattern sf_starAllelePattern2 = Pattern.compile("/\\*(\\d+.*)");
  // pattern that matches a snp accession id
  private static final Pattern sf_snoPattern = Pattern.compile("^sn\\S*:\\S*:\\S*$");
  private String m_query;
  // query all cleaned up
  private String m_processedQuery;
  private String m_typeFilter;
  private String m_annoFilter;
  private String m_sortFields;
  private boolean m_showFilter;
  /** automatic phrase query based on input **/
  private boolean m_autoFlag;
  /**
   * Maximum number of hits that execute() and totalHitsOnly() collect per search.
   */
  private int m_chunkSize = 500;
  private boolean m_isExactMatch = true;
  // type of result to return
  private String m_returnType;
  private List<ObjectType> m_objTypeFilters = Lists.newArrayList();
  private List<String> m_annoTypeFilters = Lists.newArrayList();
  private Sort m_sort;
  // search resources
  private Analyzer m_analyzer;
  private IndexSearcher m_searcher;
  private Date m_indexLastUpdated;
  // results of the search
  private List<LuceneAccessionIdentifier> m_results;


  /**
   * @return unprocessed query from user
   */
  public String getQuery() {
    return m_query;
  }

  /**
   * @return query after processing for bad characters and boolean query
   */
  public String getProcessedQuery() {
    return m_processedQuery;
  }

  /**
   * @return JavaScript escaped query
   */
  public String getJsEscapedQuery() {
    return WebUtils.escapeJavaScript(m_query);
  }

  /** @return the query with double quotes replaced by HTML entities */
  public String getHtmlEscapedQuery() {
    if (StringUtils.isNotEmpty(m_query)) {
      return m_query.replaceAll("\"", "&quot;");
    }
    return "";
  }

  /**
   * Set (raw) query (user input) and process it for bad characters and boolean queries
   * @param query search string
   */
  public void setQuery(String query) {
    // get query, stripping out any surrounding whitespace
    m_query = StringUtils.trimToNull(query);
    // Starts as the trimmed input, or null when the input is blank or null, and is then escaped
    // step by step. An early return on a syntax error leaves it unescaped, with an action error
    // recorded.
    m_processedQuery = m_query;
    // clean up query
    if (m_processedQuery != null){
      // check for unmatched quotes
      int startCount = StringUtils.countMatches(m_processedQuery, "\"");
      // An odd number of quotes. A lone quote at either end gets its pair added, so "warfarin
      // becomes "warfarin". Any other odd count is an error.
      if (startCount > 0 && startCount % 2 > 0) {
        // add surrounding quote if a single quote starts or ends the query
        if ((startCount == 1) && (m_processedQuery.startsWith("\"") || m_processedQuery.endsWith("\""))){
          if (m_processedQuery.startsWith("\"")) {
            m_processedQuery += "\"";
          } else {
            m_processedQuery = "\"" + m_processedQuery;
          }
        }
        else{  // throw an error
          String msg = "Syntax error: missing close quote ('\"')";
          addActionError(msg + " (" + m_query + ")", msg, null, true); // last argument indicates whether to send email
          return;
        }
      }
      // check for closing brackets
      startCount = StringUtils.countMatches(m_processedQuery, "[");
      int stopCount = StringUtils.countMatches(m_processedQuery, "]");
      // Counts are compared before escaping. A balanced pair such as "[1]" passes, and an
      // unbalanced one stops processing without sending email.
      if (startCount != stopCount) {
        StringBuilder msgBuilder = new StringBuilder().append("Syntax error: more ");
        if (startCount > stopCount) {
          msgBuilder.append("open square brackets ('[') than close square brackets (']')");
        } else {
          msgBuilder.append("closed square brackets (']') than open square brackets ('[')");
        }
        String actionMsg = msgBuilder.toString();
        msgBuilder.append(" (").append(m_query).append(")");
        addActionError(msgBuilder.toString(), actionMsg, null, false); // last argument indicates whether to send email
        return;
      }
      // escape square brackets
      if (startCount > 0) {
        // Square brackets are range syntax in Lucene, and escaping makes them literal: CYP2D6[1]
        // becomes CYP2D6\[1\].
        m_processedQuery = m_processedQuery.replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]");
      }
      // check for closing parentheses
      startCount = StringUtils.countMatches(m_processedQuery, "(");
      stopCount = StringUtils.countMatches(m_processedQuery, ")");
      if (startCount != stopCount) {
        StringBuilder msgBuilder = new StringBuilder().append("Syntax error: more ");
        if (startCount > stopCount) {
          msgBuilder.append("open parentheses ('(') than close parentheses (')')");
        } else {
          msgBuilder.append("closed parentheses (')') than open parentheses ('(')");
        }
        String actionMsg = msgBuilder.toString();
        msgBuilder.append(" (").append(m_query).append(")");
        addActionError(msgBuilder.toString(), actionMsg, null, false); // last argument indicates whether to send email
        return;
      }
      // escape parentheses
      if (startCount > 0) {
        // Parentheses are escaped too, so user input never groups clauses: a(b) becomes a\(b\).
        m_processedQuery = m_processedQuery.replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)");
      }
      // escape star alleles with integer numbers
      Matcher m = sf_starAllelePattern1.matcher(m_processedQuery);
      while (m.find()) {
        m_processedQuery = m_processedQuery.substring(0, m.start()) + " \\*" + m.group(1);
        m = sf_starAllelePattern1.matcher(m_processedQuery);
      }
      m = sf_starAllelePattern2.matcher(m_processedQuery);
      while (m.find()) {
        m_processedQuery = m_processedQuery.substring(0, m.start()) + "/\\*" + m.group(1);
        m = sf_starAllelePattern2.matcher(m_processedQuery);
      }
      // escape exclamation points
      m_processedQuery = m_processedQuery.replaceAll("\\!", "\\\\!");
      // escape colons when they are not part of a field search
      if (m_processedQuery.contains(":")) {
        m_processedQuery = m_processedQuery.replaceAll("\\s+\\:", " \\\\:");
        // A colon at the start, or one followed by whitespace, cannot begin a field search, so it
        // is escaped. For example, "rs1: x" becomes "rs1\: x", with the whitespace cut to one
        // space. "name:abc" is left alone as a field search.
        m_processedQuery = m_processedQuery.replaceAll("^\\:", "\\\\:");
        m_processedQuery = m_processedQuery.replaceAll("(?<!\\\\)\\:\\s+", "\\\\: ");
        // A whitespace-free query that starts with "sn" and holds at least two colons is taken as
        // one identifier. All of its colons are escaped so none is read as a field separator.
        if (sf_snoPattern.matcher(m_processedQuery).matches()) {
          // query is a snp, so escape all colons
          m_processedQuery = m_processedQuery.replaceAll("\\:", "\\\\:");
        }
      }
      // get rid of extra special characters if the query ends with one
      if (m_processedQuery.endsWith(":") || m_processedQuery.endsWith("!") || m_processedQuery.endsWith("?")) {
        // Only one trailing ":", "!" or "?" is removed, so "abc?" becomes "abc". "?" is Lucene's
        // single-character wildcard. The escape added above, if any, is removed with it.
        m_processedQuery = StringUtils.removeEnd(m_processedQuery.substring(0, m_processedQuery.length() - 1), "\\");
      }
    }
  }

  /**
   * Set auto flag, which enables automatically putting quotes around query
   * @param value true to enable
   */
  public void setAutoFlag(boolean value) {
    m_autoFlag = value;
  }

  public String getTypeFilter() {
    return m_typeFilter;
  }

  public void setTypeFilter(String typeFilter) {
    this.m_typeFilter = typeFilter;
  }

  public void setSortFields(String sortFields) {
    m_sortFields = sortFields;
  }

  public boolean isShowFilter() {
    return m_showFilter;
  }

  public void setShowFilter(boolean allFilter) {
    m_showFilter = allFilter;
  }

  public int getChunkSize() {
    return m_chunkSize;
  }

  public void setChunkSize(int chunkSize) {
    m_chunkSize = chunkSize;
  }

  public boolean getExactMatch() {
    return m_isExactMatch;
  }

  public void setExactMatch(boolean isExactMatch) {
    m_isExactMatch = isExactMatch;
  }

  /**
   * @param returnType type of result to return
   */
  public void setReturnType(String returnType) {
    m_returnType = returnType;
  }

  public List<ObjectType> getObjTypeFilters() {
    return m_objTypeFilters;
  }

  public void setObjTypeFilters(List<ObjectType> objTypeFilters) {
    m_objTypeFilters = objTypeFilters;
  }

  /**
   * Joins the selected types with ", ". Each type shows its display name plus "s", except
   * GOLDEN_PATH_POSITION, which is labelled with the variant name, and LITERATURE, which shows as
   * "Publications". Returns an empty string when no type is selected.
   */
  public String getTypeFilterDisplayName() {
    List<String> displayNames = Lists.newArrayList();
    if (!m_objTypeFilters.isEmpty()) {
      for (ObjectType objectType : m_objTypeFilters) {
        switch (objectType) {
          case GOLDEN_PATH_POSITION:
            displayNames.add(ObjectType.VARIANT.getDisplayName() + "s");
            break;
          case LITERATURE:
            displayNames.add("Publications");
            break;
          default:
            displayNames.add(objectType.getDisplayName() + "s");
        }
      }
      return Joiner.on(", ").join(displayNames);
    }
    return "";
  }

  /**
   * @param name name of the filter to check
   * @return true if filter is selected
   */
  public boolean isFilterSelected(String name) {
    // True only for types added from typeFilter in prepare() or through setObjTypeFilters.
    return m_objTypeFilters.contains(ObjectType.lookupByName(name));
  }

  /**
   * @param name annotation type
   * @return true if selected
   */
  public boolean isAnnoFilterSelected(String name) {
    return m_annoTypeFilters.contains(name);
  }

  /** @return sort order **/
  public Sort getSort() {
    return m_sort;
  }

  /**
   * @return Lucene analyzer
   */
  Analyzer getAnalyser() {
    return m_analyzer;
  }

  /**
   * @return Lucene searcher
   */
  IndexSearcher getSearcher() {
    return m_searcher;
  }

  /** @return index last updated */
  public Date getIndexLastUpdated() {
    return m_indexLastUpdated;
  }

  /**
   * @return list of search results
   */
  public List<LuceneAccessionIdentifier> getResults() {
    return m_results;
  }

  /**
   * Prepare objects for request processing. Initializes Lucene analyzer and searcher.
   * <br>Will add an error to the context if the search index can't be loaded (a PgkbException is thrown).
   *
   * @see com.opensymphony.xwork.Preparable#prepare()
   */
  public void prepare() {
    // Load the analyzer and searcher
    Map<String, Object> application = ActionContext.getContext().getApplication();
    try {
      m_analyzer = WebUtils.getAnalyzer(application);
      if (getParams().containsKey(PARAM_INDEX_PATH)) {
        m_searcher = WebUtils.getSearcher(application, new File((String) getParams().get(PARAM_INDEX_PATH)));
      } else {
        m_searcher = WebUtils.getSearcher(application);
      }
      m_indexLastUpdated = WebUtils.getSearchIndexTimestamp(application);
    } catch (PgkbException ex) {
      // Add error, could not load analyzer or searcher
      addActionError("Error creating searcher", null, ex, true);
    }
    // Any action error recorded so far skips filter, sort and query-argument processing, not only
    // a searcher failure.
    if (hasActionErrors()) {
      return;
    }

    // process filters
    if (StringUtils.isNotEmpty(m_typeFilter)) {
      // String.split drops trailing empty entries, so "a,b," yields two names.
      String[] types = m_typeFilter.split(",");
      for (String type : types) {
        m_objTypeFilters.add(ObjectType.lookupByName(type));
      }
      appendToQueryArgs("typeFilter", m_typeFilter);
    }

    if (StringUtils.isNotEmpty(m_annoFilter)) {
      // Guava's Splitter keeps empty entries, unlike the type filter split above, so "x," adds
      // both "x" and "".
      for (String annoFilter : Splitter.on(",").split(m_annoFilter)) {
        m_annoTypeFilters.add(annoFilter);
      }
      appendToQueryArgs("annoFilter", m_annoFilter);
    }

    // process sort
    if (StringUtils.isNotEmpty(m_sortFields)) {
      String[] fields = m_sortFields.split(",");
      SortField[] sortFields = new SortField[fields.length];
      for (int x=0; x<fields.length; x++) {
        // Each field sorts ascending by string value in the order listed, and later fields only
        // break ties.
        sortFields[x] = new SortField(fields[x], SortField.STRING);
      }
      m_sort = new Sort(sortFields);
      appendToQueryArgs("sortFields", m_sortFields);
    }

    // With auto mode or any type filter, a multi-word query that does not already start with a
    // quote is wrapped in quotes and run back through setQuery. So "warfarin dose" is escaped and
    // searched as one phrase. m_query, and therefore the "query" argument below, then holds the
    // quoted form.
    if ((m_autoFlag || StringUtils.isNotEmpty(m_typeFilter)) && m_query != null) {
      if (m_query.indexOf(" ") > 0 && !m_query.startsWith("\"")) {
        setQuery("\"" + m_query + "\"");
      }
    }
    if (m_query != null) {
      appendToQueryArgs("query", m_query);
    }
    // These two arguments are appended even when there is no query.
    appendToQueryArgs("exactMatch", Boolean.toString(m_isExactMatch));
    appendToQueryArgs("showScore", Boolean.toString(isShowScore()));
  }

  /**
   * Tries an exact match on the query if exact matching is enabled.
   * <br>If an exact match is found, {@link #handleExactMatch(TopDocs)} is called and "redirect" is returned.
   *
   * @return "redirect" on a single exact match, otherwise the result type
   * @see org.dramevel.util.LuceneQueryBuilder
   */
  public String load() {
    if (m_isExactMatch) {
      // The search is logged before the error check, so a query rejected by setQuery is still
      // logged.
      WebUtils.logSearch(getUser(), m_processedQuery);
      if (hasActionErrors()) {
        return getResultType(true);
      }
      try {
        // Unlike execute(), this exact-match query also applies the annotation filters. No full
        // search follows when it finds no single match.
        Query query = LuceneQueryBuilder.buildExactMatchQuery(m_processedQuery, m_objTypeFilters, m_annoTypeFilters);
        // Up to 10 hits are fetched, but totalHits counts every match. A redirect happens only
        // when exactly one document matches in the whole index.
        TopDocs topDocs = m_searcher.search(query, 10);
        if (topDocs.totalHits == 1) {
          handleExactMatch(topDocs);
          return "redirect";
        }
      } catch (Exception ex) {
        addActionError("Error performing search for '" + m_processedQuery + "'", null, ex, true);
      }
    }
    return getResultType(false);
  }

  /**
   * Redirect to the exact match page.
   * @param topDocs results from search
   * @throws java.io.IOException error getting document
   */
  private void handleExactMatch(TopDocs topDocs) throws IOException {
    // Called only after totalHits was 1, so the first score doc is the single match.
    LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
    accId.setDocument(m_searcher.doc(topDocs.scoreDocs[0].doc));
    setRedirect(WebUtils.buildLink(accId, null));
  }

  /**
   * Default execution method. First tries exact match on query, then does a search if no exact match found.
   * <br>If an exact match is found, {@link #handleExactMatch(TopDocs)} is called and "redirect" is returned.
   * <br>This action OPTIONAL parameters: startPage, chunkSize, typeFilter, sortFields
   *
   * @return "redirect" on a single exact match, otherwise the result type (error if search failed)
   * @see org.dramevel.util.LuceneQueryBuilder
   */
  public String execute() {
    // A blank or missing query returns the normal result with no logging, search or results.
    if (m_query == null) {
      return getResultType(false);
    }

    WebUtils.logSearch(getUser(), m_processedQuery);
    if (hasActionErrors()) {
      return getResultType(true);
    }

    try {
      if (m_isExactMatch) {
        Query query = LuceneQueryBuilder.buildExactMatchQuery(m_processedQuery, m_objTypeFilters, null);
        TopDocs topDocs = m_searcher.search(query, 10);
        if (topDocs.totalHits == 1) {
          handleExactMatch(topDocs);
          return "redirect";
        }
      }
      // The last argument is false whenever the processed query contains "type" anywhere,
      // including inside words such as "genotype".
      Query query = LuceneQueryBuilder.buildSearchQuery(m_analyzer, m_processedQuery, m_objTypeFilters, m_annoTypeFilters, !m_processedQuery.contains("type"));
      TopDocs topDocs;
      if (m_sort != null) {
        // Collects at most m_chunkSize hits, ordered by m_sort instead of by score when sort
        // fields were given.
        topDocs = m_searcher.search(query, null, m_chunkSize, m_sort);
      } else {
        topDocs = m_searcher.search(query, m_chunkSize);
      }
      ScoreDoc[] hits = topDocs.scoreDocs;
      // hits.length is capped at m_chunkSize while totalHits counts all matches. For example, 1200
      // matches with a chunk of 500 give 500 and 1200.
      calculatePaging(hits.length, topDocs.totalHits);
      m_results = LuceneUtils.getResultList(m_searcher, hits, getStartIndex(), getStopIndex());
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Got " + getTotal() + " results, pulling back top " + m_chunkSize);
      }
    } catch (Exception ex) {
      // check for boolean query clause exception caused by wildcard queries
      String logMsg;
      String actionMsg = null;
      boolean sendMsg = false;
      // A wildcard can expand past Lucene's maximum clause count. When the query holds "*", the
      // user sees the err.maxClause text and no email is sent. Parse errors show their own
      // message, also without email. Anything else sends email and shows no specific message.
      if (ex instanceof BooleanQuery.TooManyClauses && m_processedQuery.contains("*")) {
        logMsg = "Error performing wild card search for '" + m_processedQuery + "'";
        actionMsg = getText("err.maxClause");
      } else {
        if (ex instanceof LuceneParseException) {
          logMsg = "Bad search syntax";
          actionMsg = ex.getMessage();
        } else {
          logMsg = "Error performing search for '" + m_processedQuery + "'";
          sendMsg = true;
        }
      }
      addActionError(logMsg, actionMsg, ex, sendMsg);
      return getResultType(true);
    }
    return getResultType(false);
  }

  /**
   * Searches and collects total hits.
   * @return "success"
   */
  public String totalHitsOnly() {
    try {
      Query query = LuceneQueryBuilder.buildSearchQuery(m_analyzer, m_processedQuery, m_objTypeFilters, m_annoTypeFilters, !m_processedQuery.contains("type"));
      // Only the total count is used. The collector still keeps up to m_chunkSize top hits,
      // m_results is left unset, and paging gets zero collected hits.
      TopScoreDocCollector collector = TopScoreDocCollector.create(m_chunkSize, false);
      m_searcher.search(query, collector);
      calculatePaging(0, collector.getTotalHits());
      return "success";
    } catch (Exception ex) {
      addActionError("Error performing search", null, ex, true);
      return getResultType(true);
    }
  }

  /**
   * Get the return type given the error values.
   * @param isError if an error happened, true if true
   * @return return type
   */
  private String getResultType(boolean isError) {
    // A non-empty return type replaces both "success" and "error", so in that case the result name
    // does not signal an error.
    if (StringUtils.isEmpty(m_returnType)) {
      if (isError) {
        return "error";
      }
      return "success";
    }
    return m_returnType;
  }

  public String getAnnoFilter() {
    return m_annoFilter;
  }

  public void setAnnoFilter(String annoFilter) {
    m_annoFilter = annoFilter;
  }

  public List<String> getAnnoTypeFilters() {
    return m_annoTypeFilters;
  }

  /**
   * @param annoTypeFilters the list of annofilters to set
   */
  public void setAnnoTypeFilters(List<String> annoTypeFilters) {
    m_annoTypeFilters = annoTypeFilters;
  }
}
