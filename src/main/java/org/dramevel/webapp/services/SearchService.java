package org.dramevel.webapp.services;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opensymphony.xwork.ActionContext;

import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneQueryBuilder;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.webapp.webwork.search.BrowseAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a simple web service to interact with the DrameVel search engine.  The classes it accesses are
 * the same as those used in the user interface layer.
 */
@WebService
public class SearchService {

  private static final Logger sf_logger = LoggerFactory.getLogger(SearchService.class);
  private static final String[] searchTypes = {"pkGenes.search", "pdGenes.search", "drugs.search", "diseases.search", "pathways.search", "lit.search"};
  private static final Map<String, Object> sf_application = Maps.newHashMap();
  private static final BrowseAction sf_browseAction = new BrowseAction();


  public SearchService() {
    if (ActionContext.getContext().getApplication() == null) {
      ActionContext.getContext().setApplication(sf_application);
    }
  }


  /**
   * Retrieves the results of one of the predefined searches. Takes an index into the search types
   * specified above to identify the search to use.
   *
   * @param searchType    the index of the special search to perform
   * @return a list of the results from the search
   */
  @WebMethod
  public List specialSearch(int searchType) {

    String searchText;
    if (searchType >= 0 && searchType < searchTypes.length) {
      searchText = searchTypes[searchType];
    } else {
      searchText = "";
    }

    // retrieves the defined search text from the properties
    return performSearch(sf_browseAction.getText(searchText));
  }

  /**
   * Searches the DrameVel Lucene instance for a specific set of search terms. This looks at all available
   * fields in any available object in the DrameVel Lucene instance.
   *
   * @param searchText    the search terms
   * @return a list of the results from the search
   */
  @WebMethod
  public List search(String searchText) {

    return performSearch(searchText);
  }

  private List performSearch(String searchText) {

    WebUtils.logWebService("[Search] " + searchText);

    try {
      Analyzer analyzer = WebUtils.getAnalyzer(sf_application);
      IndexSearcher searcher = WebUtils.getSearcher(sf_application);

      Query query = LuceneQueryBuilder.buildSearchQuery(analyzer, StringUtils.stripToEmpty(searchText), null);

      int hitsPerPage = 100;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
      searcher.search(query, collector);
      int totalHits = collector.getTotalHits();
      if (totalHits > hitsPerPage) {
        collector = TopScoreDocCollector.create(totalHits, true);
        searcher.search(query, collector);
      }

      ScoreDoc[] hits = collector.topDocs().scoreDocs;

      List<List<Object>> results = Lists.newArrayList();
      if (hits != null && hits.length > 0) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        for (ScoreDoc hit : hits) {
          List<Object> al = Lists.newArrayList();
          Document doc = searcher.doc(hit.doc);
          accId.setDocument(doc);

          // object accession id
          al.add(accId.getAccessionId());
          // objectType
          al.add(accId.getObjectType().getDisplayName());
          // name
          al.add(accId.getName());
          al.add(WebUtils.buildLink(accId, null));

          switch (accId.getObjectType()) {
            case SUBMISSION:
              String[] subTypes = doc.getValues("SubmissionType");
              al.add(subTypes[0]);
              break;
            case LITERATURE:
              if (accId.getPMID() != null) {
                al.add("PMID:" + accId.getPMID());
              }
              break;
            case GENE:
              al.add(accId.getSymbol());
              String[] altSymbols = doc.getValues("AlternateSymbol");
              if (altSymbols == null) {
                al.add("");
              } else {
                al.add(altSymbols);
              }
              String[] altNames = doc.getValues("AlternateName");
              if (altNames == null) {
                al.add("");
              } else {
                al.add(altNames);
              }
              break;
            default:
              break;
          }

          results.add(al);
        }
      }

      return results;
    } catch (Exception ex) {
      sf_logger.error("Error performing search", ex);
    }

    return null;
  }
}
