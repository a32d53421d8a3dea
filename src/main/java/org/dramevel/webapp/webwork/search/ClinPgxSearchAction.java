package org.dramevel.webapp.webwork.search;

import com.opensymphony.xwork.Preparable;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.exception.PgkbException;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.search.SnowballAnalyzer;
import org.dramevel.util.LuceneQueryBuilder;
import org.dramevel.util.LuceneUtils;
import org.dramevel.webapp.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to search ClinPGx
 */
public class ClinPgxSearchAction extends AbstractSearchAction implements Parameterizable, Preparable {
  private static final Logger sf_logger = LoggerFactory.getLogger(ClinPgxSearchAction.class);
  private static final int sf_chunkSize = 500;
  private String m_query;
  private String m_processedQuery;
  private List<LuceneAccessionIdentifier> m_results;
  private int m_chunkSize = sf_chunkSize;
  private boolean m_isExactMatch = true;
  private String m_returnType;
  private Analyzer m_analyzer;
  private IndexSearcher m_searcher;


  /**
   * Default constructor.
   */
  public ClinPgxSearchAction() {
  }


  /**
   * Query accessor.
   * @return the user's query
   */
  public String getQuery() {
    return m_query;
  }

  /**
   * Gets the query, escaped for JavaScript.
   * @return the JavaScript-escaped query
   */
  public String getJsEscapedQuery() {
    return WebUtils.escapeJavaScript(m_query);
  }

  /**
   * Gets the query escaped for HTML.
   * @return the HTML-escaped query
   */
  public String getHtmlEscapedQuery() {
    // A null or empty query gives an empty string rather than null.
    if (StringUtils.isNotEmpty(m_query)) {
      return StringEscapeUtils.escapeHtml(m_query);
    }
    return "";
  }

  /**
   * Query setter.
   * @param query the query to use
   */
  public void setQuery(String query) {
    m_query = query;
    try {
      // The processed form is what execute() searches on. If processing throws, an action error is
      // added and m_processedQuery keeps its earlier value, which is null on a fresh action.
      m_processedQuery = LuceneUtils.processQuery(m_query);
    } catch (PgkbException ex) {
      addActionError(ex.getMessage() + " (" + m_query + ")", ex.getMessage(), null, true);
    }
  }

  /**
   * Gets the processed query string.
   * @return the processed query
   */
  public String getProcessedQuery() {
    return m_processedQuery;
  }

  /**
   * Assemble the parameters.
   */
  public void prepare() {
    // The query is passed on only when set, but exactMatch and showScore are always passed, so
    // paging links keep both flags.
    if (m_query != null) {
      appendToQueryArgs("query", m_query);
    }
    appendToQueryArgs("exactMatch", Boolean.toString(m_isExactMatch));
    appendToQueryArgs("showScore", Boolean.toString(isShowScore()));
  }

  /**
   * Does the search.
   * @return "success"
   */
  public String execute() {
    IndexReader reader = null;
    try {
      // The index is opened read-only (the true argument).
      reader = IndexReader.open(FSDirectory.open(LuceneUtils.getDefaultClinpgxDirectory()), true);
      Analyzer analyzer = new SnowballAnalyzer("English", StopAnalyzer.ENGLISH_STOP_WORDS_SET);
      IndexSearcher searcher = new IndexSearcher(reader);

      // This uses the processed query, not the raw m_query that the escaped getters return.
      Query query = LuceneQueryBuilder.buildSearchQuery(analyzer, m_processedQuery, null, null, false);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("ClinPGx search: " + query);
      }
      // At most sf_chunkSize (500) hits are fetched, whatever m_chunkSize holds. totalHits counts
      // every match, so with 1200 matches hits.length is 500 and totalHits is 1200.
      TopDocs topDocs = searcher.search(query, sf_chunkSize);
      ScoreDoc[] hits = topDocs.scoreDocs;
      calculatePaging(hits.length, topDocs.totalHits);
      // getStartIndex() and getStopIndex() depend on the calculatePaging call above, so that call
      // must come first.
      m_results = LuceneUtils.getResultList(searcher, hits, getStartIndex(), getStopIndex());

      // pre-escape the query params for displaying purpose
      setRequestAttribute("jsEscapedQueryArgs", getJsEscapedQueryArgs());
    } catch (Exception ex) {
      // Any failure, such as opening the index or building the query, leaves m_results unset and
      // returns ERROR.
      addActionError(ex.getMessage(), ex.getMessage(), ex, false);
      return ERROR;
    } finally {
      LuceneUtils.closeQuietly(reader, null);
    }
    return SUCCESS;
  }

  /**
   * Provides ACs that match the query.
   * @return a {@link List} of {@link LuceneAccessionIdentifier}s that match the query
   */
  public List<LuceneAccessionIdentifier> getResults() {
    return m_results;
  }

  public int getChunkSize() {
    return m_chunkSize;
  }

  public void setChunkSize(int chunkSize) {
    m_chunkSize = chunkSize;
  }

  /**
   * Sets whether the search should be for the exact phrase.
   * @param isExactMatch if true, the search will be for this exact phrase
   */
  public void setExactMatch(boolean isExactMatch) {
    m_isExactMatch = isExactMatch;
  }

  public void setReturnType(String returnType) {
    m_returnType = returnType;
  }

}
