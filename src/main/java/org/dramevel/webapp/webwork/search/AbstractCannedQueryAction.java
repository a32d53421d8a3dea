/*
 * Resolves free-text gene, drug and disease inputs to their best-matching Lucene document through
 * the searcher inherited from SearchAction, then runs a subclass query against a Hibernate session
 * and exposes the resulting list. The three validate methods share one pattern: blank input
 * returns null quietly, while no match or a failure records an action error and returns null.
 * execute only looks at hasErrors when it starts, so validation errors block the query only if
 * they were added before execute runs.
 */
package org.dramevel.webapp.webwork.search;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.LuceneQueryBuilder;
import org.dramevel.xwork.HibernateAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base action for canned queries based on a gene, drug and/or disease.
 */
public abstract class AbstractCannedQueryAction extends SearchAction implements HibernateAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(AbstractCannedQueryAction.class);
  /**
   * Null until execute succeeds; executeQuery itself may also return null, which the debug log
   * below reports as size 0.
   */
  protected List m_results;

  /**
   * Gets the query results.
   */
  public List getResults() {
    return m_results;
  }

  /**
   * Validates the gene input.
   */
  protected LuceneAccessionIdentifier validateGene(String geneStr) {
    // A blank gene is treated as "not given", not as invalid: no error is added. Callers tell
    // blank and invalid apart only through hasErrors, since both return null.
    if (StringUtils.isBlank(geneStr)) {
      return null;
    }
    try {
      int hitsPerPage = 10;
      // Up to ten hits are collected but only hits[0], the top-scoring document, is used below.
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
      getSearcher().search(LuceneQueryBuilder.buildGeneQuery(geneStr), collector);
      ScoreDoc[] hits = collector.topDocs().scoreDocs;

      // no match
      if (hits == null || hits.length < 1) {
        addActionError(geneStr + " is an invalid gene symbol.");
        return null;
      }

      // return the first match
      LuceneAccessionIdentifier gene = new LuceneAccessionIdentifier();
      gene.setDocument(getSearcher().doc(hits[0].doc));
      return gene;
    } catch (Exception ex) {
      // Any failure, including an index read error, becomes an action error, so a later execute
      // call returns INPUT.
      addActionError("Failed to validate the gene.", null, ex, true);
      return null;
    }
  }

  /**
   * Validates the drug input.
   */
  protected LuceneAccessionIdentifier validateDrug(String drugStr) {
    if (StringUtils.isBlank(drugStr)) {
      return null;
    }
    try {
      int hitsPerPage = 10;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
      getSearcher().search(LuceneQueryBuilder.buildDrugQuery(drugStr, false), collector);
      ScoreDoc[] hits = collector.topDocs().scoreDocs;

      // no match
      if (hits == null || hits.length < 1) {
        // Same rule as for genes: an unknown name adds an error and returns null, so execute will
        // stop at hasErrors.
        addActionError(drugStr + " is an invalid drug name.");
        return null;
      }

      // return the first match
      LuceneAccessionIdentifier drug = new LuceneAccessionIdentifier();
      drug.setDocument(getSearcher().doc(hits[0].doc));
      return drug;
    } catch (Exception ex) {
      addActionError("Failed to validate the drug.", null, ex, true);
      return null;
    }
  }

  /**
   * Validates the disease input.
   */
  protected LuceneAccessionIdentifier validateDisease(String diseaseStr) {
    if (StringUtils.isBlank(diseaseStr)) {
      return null;
    }
    try {
      int hitsPerPage = 10;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
      getSearcher().search(LuceneQueryBuilder.buildDiseaseQuery(diseaseStr, false), collector);
      ScoreDoc[] hits = collector.topDocs().scoreDocs;

      // no match
      if (hits == null || hits.length < 1) {
        // A disease name with no hit adds an error in the same way as the gene and drug checks.
        addActionError(diseaseStr + " is an invalid disease name.");
        return null;
      }

      // return the first match
      LuceneAccessionIdentifier disease = new LuceneAccessionIdentifier();
      disease.setDocument(getSearcher().doc(hits[0].doc));
      return disease;
    } catch (Exception ex) {
      addActionError("Failed to validate the disease.", null, ex, true);
      return null;
    }
  }

  /**
   * Performs the query.
   */
  @Override
  public String execute() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start executing...");
    }
    // Errors already recorded, for example by the validate methods, stop execution before a
    // Hibernate session is used.
    if (hasErrors()) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Has errors");
      }
      return INPUT;
    }

    try {
      m_results = executeQuery(getHibernateSession());

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Search done. Result size: " + (m_results == null ? "0" : m_results.size()));
      }
      return SUCCESS;
    } catch (IOException ex) {
      // Only an IOException from the query releases the search resources before the error is
      // reported; other exceptions are just reported. Both cases fall through to INPUT.
      releaseResources();
      addActionError("Error executing search", null, ex, true);
    } catch (Exception ex) {
      addActionError("Error executing search", null, ex, true);
    }

    // Reached only after one of the exceptions above was caught.
    return INPUT;
  }

  /**
   * Builds the database query.
   */
  protected abstract Query buildQuery();

  /**
   * Executes the database query.
   */
  protected abstract List executeQuery(Session session) throws IOException, PgkbException;
}
