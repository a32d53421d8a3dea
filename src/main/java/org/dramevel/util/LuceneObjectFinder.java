/*
 * Looks up genes, drugs, diseases, haplotypes and RS ids in a Lucene index. For single-entity
 * lookups it can also load the matching Hibernate entity, or fall back to a case-insensitive
 * database query. One of the open methods must run before any lookup, because every search goes
 * through the shared m_searcher, and close releases it. Single-result lookups fetch a small fixed
 * number of hits; zero means not found (or triggers a database lookup), and more than one raises a
 * MultipleResultsException listing the matched accession ids. The list methods write tab-separated
 * exports that combine index fields with cross-references, ontology terms and alternate names
 * queried through the session.
 */
package org.dramevel.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.schlichtherle.io.FileWriter;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.hibernate.Session;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.Gene;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbGene;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.dramevel.search.LuceneAccessionIdentifier;
import org.dramevel.util.parser.DrugNameParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps up all the logic for using Lucene to find objects
 */
public class LuceneObjectFinder implements Closeable {
  private static final Logger sf_logger = LoggerFactory.getLogger(LuceneObjectFinder.class);

  /**
   * Set by the default and File-based open methods and read by doOpen to build the reader; the
   * searcher-taking open leaves it untouched.
   */
  private FSDirectory m_indexDirectory;
  /**
   * Shared by every lookup and export. It is null before open and after close, so a lookup made in
   * either state dereferences null.
   */
  private IndexSearcher m_searcher;

  /**
   * Hands out the live searcher, so a caller holding it past close is using a searcher this finder
   * has already passed to closeQuietly.
   */
  public IndexSearcher getSearcher() {
    return m_searcher;
  }

  /**
   * This opens the search index using {@link LuceneUtils#openDefaultIndexDirectory()}.
   */
  public void open() throws PgkbException {
    // The directory must be assigned before doOpen, which builds its reader from m_indexDirectory.
    m_indexDirectory = LuceneUtils.openDefaultIndexDirectory();
    doOpen();
  }

  /**
   * This opens the search index at the given location.
   *
   * @param indexDirectory the path of the folder containing the index
   * @throws PgkbException if I/O errors occur while opening the index
   */
  public void open(File indexDirectory) throws PgkbException {
    try {
      // Any IOException is wrapped in PgkbException, so every open variant reports failure through
      // the same checked type.
      m_indexDirectory = FSDirectory.open(indexDirectory);
    } catch (IOException ex) {
      throw new PgkbException("I/O Error opening index location", ex);
    }
    doOpen();
  }

  /**
   * This takes an already existing (and most probably already open) index searcher to search the index. Useful if you already have one open
   * from somewhere else.
   *
   * @param searcher the searcher to use for searching
   */
  public void open(IndexSearcher searcher) throws PgkbException {
    // This path neither sets m_indexDirectory nor calls doOpen, so the clause limit from doOpen is
    // not applied here. close still hands this caller-supplied searcher to
    // LuceneUtils.closeQuietly.
    m_searcher = searcher;
  }

  private void doOpen() throws PgkbException {
    try {
      // The second argument true opens the reader read-only, and the searcher wraps that reader
      // for all later queries.
      m_searcher = new IndexSearcher(IndexReader.open(m_indexDirectory, true));
      // setMaxClauseCount is a static, JVM-wide setting, so this raises the limit for every
      // BooleanQuery in the process, not only for this finder's queries. Queries with more clauses
      // than the limit throw TooManyClauses.
      BooleanQuery.setMaxClauseCount(129024);
    } catch (IOException ex) {
      throw new PgkbException("Error in creating IndexSearcher", ex);
    }
  }

  @Override
  public void close() {
    // Nulling the field afterwards makes finalize treat the finder as closed, and a repeated close
    // passes null to closeQuietly.
    LuceneUtils.closeQuietly(null, m_searcher);
    m_searcher = null;
  }

  @Override
  protected void finalize() throws Throwable {
    // The searcher is released only when close has not already run. super.finalize is called only
    // inside this same branch.
    if (m_searcher != null) {
      close();
      super.finalize();
    }
  }

  /**
   * Joins the accession ids of the given hits with ", ", so two hits give "id1, id2". It is used
   * only to build MultipleResultsException messages.
   */
  private String buildMultipleResultMessage(ScoreDoc[] hits) throws IOException {
    StringBuilder msgBuilder = new StringBuilder();
    LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
    for (ScoreDoc hit : hits) {
      if (msgBuilder.length() > 0) {
        msgBuilder.append(", ");
      }
      // One identifier object is reused and re-pointed at each hit's stored document, since only
      // its accession id is read before moving on.
      accId.setDocument(m_searcher.doc(hit.doc));
      msgBuilder.append(accId.getAccessionId());
    }
    return msgBuilder.toString();
  }

  public LuceneAccessionIdentifier getAccessionIdentifier(String accessionId) throws PgkbException {
    try {
      // The id is lowercased before the exact TermQuery, so "AbC1" is searched as "abc1"; the
      // AccessionId field must hold lowercase values for this to match.
      Query query = new TermQuery(new Term("AccessionId", accessionId.toLowerCase()));
      // At most 5 hits are fetched, so the count and id list in the multiple-results message never
      // exceed 5, even when more documents match.
      ScoreDoc[] hits = m_searcher.search(query, null, 5).scoreDocs;
      if (hits == null) {
        return null;
      }
      // Exactly one hit yields an identifier; zero yields null and two or more throw.
      if (hits.length != 1) {
        if (hits.length > 1) {
          throw new MultipleResultsException("Found " + hits.length + " hits for Accession ID '" + accessionId + "' (" + buildMultipleResultMessage(hits) + ")");
        }
        return null;
      }
      LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
      accId.setDocument(m_searcher.doc(hits[0].doc));
      return accId;
    } catch (IOException ex) {
      throw new PgkbException("Error looking up Accession ID", ex);
    }
  }

  public Collection<LuceneAccessionIdentifier> getAccessionIdentifiersByMeshTerm(ObjectType type, String meshTerm) throws PgkbException {
    // A null or blank term returns null without querying the index.
    if (StringUtils.isBlank(meshTerm)) {
      return null;
    }
    try {
      // Results will be returned in descending order of score (first one has highest relevance score)...
      TopScoreDocCollector collector = TopScoreDocCollector.create(10, false);
      // Both top-level clauses are MUST: the document has to be of the given type and also satisfy
      // the id-or-term subquery below.
      BooleanQuery query = new BooleanQuery();
      query.add(LuceneQueryBuilder.getObjectTypeQuery(type), BooleanClause.Occur.MUST);
      // Match the given ontology id OR ontology term on the untokenized fields
      // Note, we need to lowercase the string before doing the search
      String term = StringUtils.trim(meshTerm.toLowerCase()); //conversion needed.
      BooleanQuery subQuery = new BooleanQuery();
      // The subquery holds only SHOULD clauses, so a document matches when either the ontology id
      // or the ontology term equals the term.
      subQuery.add(new TermQuery(new Term("OntologyId_untokenized", term)), BooleanClause.Occur.SHOULD);
      subQuery.add(new TermQuery(new Term("OntologyTerm_untokenized", term)), BooleanClause.Occur.SHOULD);
      query.add(subQuery, BooleanClause.Occur.MUST);
      // Run it!
      m_searcher.search(query, collector);
      // Only the top 10 by score are kept; unlike getGenes there is no second pass, so any further
      // matches are dropped.
      ScoreDoc[] hits = collector.topDocs().scoreDocs;
      // No match returns null rather than an empty list.
      if (hits == null || hits.length == 0) {
        return null;
      }
      List<LuceneAccessionIdentifier> results = Lists.newArrayList();
      for (ScoreDoc hit : hits) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        accId.setDocument(m_searcher.doc(hit.doc));
        results.add(accId);
      }
      return results;
    } catch (IOException ex) {
      throw new PgkbException("Error performing search", ex);
    }
  }

  /**
   * This looks up gene symbol in the search index. This does not fetch full entity from hibernate session.
   *
   * @throws PgkbException if an error occurs while performing the search or retrieving the result
   */
  public LuceneAccessionIdentifier getGeneIdentifier(String geneSymbol) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Looking up gene: '" + geneSymbol + "'");
    }
    // Gene identifiers are always looked up with the strict gene query; there is no non-strict
    // option here.
    return getIdentifier(ObjectType.GENE, geneSymbol, true);
  }

  /**
   * For now specialized for drug. Could be generalized to all identifiers if it makes sense to do so.
   * Pass in the exact name that you want to match.
   *
   * @return null if no match, otherwise the accession id for the exact match
   */
  public LuceneAccessionIdentifier getExactNameMatch(String identifier, ObjectType type) throws PgkbException {
    // buildExactMatchQuery takes a list of types, so the single type is wrapped in a one-element
    // list; the third argument is passed as null.
    List<ObjectType> typeList = Lists.newArrayList();
    typeList.add(type);
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Getting exact name match for: " + identifier);
    }

    try {
      // The identifier is lowercased before the exact-match query is built, just as
      // getAccessionIdentifier lowercases its id.
      Query query = LuceneQueryBuilder.buildExactMatchQuery(identifier.toLowerCase(), typeList, null);
      ScoreDoc[] hits = m_searcher.search(query, null, 10).scoreDocs;
      if (hits == null) {
        return null;
      } else if (hits.length == 1) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        accId.setDocument(m_searcher.doc(hits[0].doc));
        return accId;
      } else if (hits.length > 1) {
        // could have hits to types that isn't what we want, so look for type that we want if possible
        LuceneAccessionIdentifier drug = null;
        // Only DRUG lookups are disambiguated. The hits are scanned for the one whose DrugType is
        // DRUG: with three hits and only the second of DRUG type, that hit is returned. If two
        // hits have DRUG type, drug is reset to null, the loop stops and the exception below is
        // thrown. For any other object type, two or more hits always throw.
        if (type == ObjectType.DRUG) {
          LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
          for (ScoreDoc hit : hits) {
            accId.setDocument(m_searcher.doc(hit.doc));
            if (accId.getDrugType() == DrugType.DRUG) {
              if (drug != null) {
                // more than one drug matches the exact name, so it is ambiguous
                drug = null;
                break;
              }
              // A fresh object is needed because accId is re-pointed on every iteration and would
              // otherwise end up on the last hit scanned.
              drug = new LuceneAccessionIdentifier();
              drug.setDocument(m_searcher.doc(hit.doc));
            }
          }
        }
        if (drug == null) {
          throw new MultipleResultsException("Found " + hits.length + " hits for identifier '" + identifier
              + "' (" + buildMultipleResultMessage(hits) + ")");
        }
        return drug;
      } else {
        // no results
        return null;
      }
    } catch (IOException ex) {
      throw new PgkbException("Error finding identifier match", ex);
    }
  }

  /**
   * This searches for exactly 1 gene and returns it from the session.
   *
   * @throws PgkbException if an error occurs while performing the search or retrieving the result
   */
  public Gene getGene(String geneSymbol, Session session) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Looking up gene: '" + geneSymbol + "'");
    }
    try {
      // The strict gene query is run with up to 10 hits, so the multiple-results message lists at
      // most 10 ids.
      ScoreDoc[] hits = m_searcher.search(LuceneQueryBuilder.buildStrictGeneQuery(geneSymbol), null, 10).scoreDocs;
      if (hits == null) {
        return null;
      }
      if (hits.length != 1) {
        if (hits.length > 1) {
          throw new MultipleResultsException("Found " + hits.length + " hits for gene '" + geneSymbol
              + "' (" + buildMultipleResultMessage(hits) + ")");
        }
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Gene '" + geneSymbol + "' not found, searching DB....");
        }
        // When the index has no hit, the database is searched by lowercased symbol; doDbLookup
        // returns null for zero or several rows, so this can still return null.
        return (Gene)doDbLookup(session, ObjectType.GENE, geneSymbol);
      }

      LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
      accId.setDocument(m_searcher.doc(hits[0].doc));
      // The index supplies only the accession id; the Gene returned is the entity the session
      // loads for that key.
      return (Gene)session.get(DbGene.class, accId.getAccessionId());
    } catch (IOException ex) {
      throw new PgkbException("Error looking up gene", ex);
    }
  }

  public Set<String> getAccIdsFromXref(ObjectType type, CrossReferenceResource source, String id) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Looking up " + type + " " + source + ":" + id);
    }
    Set<String> accIds = Sets.newHashSet();
    try {
      // Up to 10 matching documents are read; the Set drops repeated accession ids, and an empty
      // set (never null) comes back when nothing matches.
      ScoreDoc[] hits = m_searcher.search(LuceneQueryBuilder.buildStrictObjectXrefQuery(type, source, id), null, 10).scoreDocs;
      if (hits != null && hits.length >= 1) {
        for(ScoreDoc hit : hits) {
          LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
          accId.setDocument(m_searcher.doc(hit.doc));
          accIds.add(accId.getAccessionId());
        }
      }
    } catch (IOException ex) {
      throw new PgkbException("Error looking up " + type + " " + source + ":" + id);
    }
    return accIds;
  }

  /**
   * This finds all genes with a matching symbol.
   *
   * @throws PgkbException if an error occurs while performing the search or retrieving a result
   */
  @Nullable
  public SortedSet<LuceneAccessionIdentifier> getGenes(String geneSymbol) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Looking up gene(s): '" + geneSymbol + "'");
    }
    try {
      // The first pass collects 50 hits; getTotalHits still reports every match, and that count
      // drives the optional second pass.
      int hitsPerPage = 50;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, false);
      m_searcher.search(LuceneQueryBuilder.buildGeneQuery(geneSymbol), collector);

      int totalHits = collector.getTotalHits();
      // With 73 matches the query is run again with a collector sized 73, so every match is
      // collected; with 50 or fewer the first pass already holds them all.
      if (totalHits > hitsPerPage) {
        collector = TopScoreDocCollector.create(totalHits, false);
        m_searcher.search(LuceneQueryBuilder.buildGeneQuery(geneSymbol), collector);
      }

      ScoreDoc[] hits = collector.topDocs().scoreDocs;
      if (hits == null || hits.length <= 0) {
        // No match returns null, as the @Nullable annotation indicates, not an empty set.
        return null;
      }
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Found " + hits.length + " genes with the symbol '" + geneSymbol + "'");
      }
      // LuceneUtils.getResultSet turns the collected hits into the sorted set returned to the
      // caller.
      return LuceneUtils.getResultSet(m_searcher, hits);
    } catch (IOException ex) {
      throw new PgkbException("Error looking up genes", ex);
    }
  }

  /**
   * This finds all haplotypes with a matching name.
   *
   * @throws PgkbException if an error occurs while performing the search or retrieving a result
   */
  @Nullable
  public SortedSet<LuceneAccessionIdentifier> getHaplotypes(String haplotypeName) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Looking up haplotype(s): '" + haplotypeName + "'");
    }
    try {
      int hitsPerPage = 50;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, false);
      // Same two-pass pattern as getGenes: 50 hits first, then a rerun sized to the total when
      // more documents match.
      m_searcher.search(LuceneQueryBuilder.buildHaplotypeQuery(haplotypeName), collector);

      int totalHits = collector.getTotalHits();
      if (totalHits > hitsPerPage) {
        collector = TopScoreDocCollector.create(totalHits, false);
        m_searcher.search(LuceneQueryBuilder.buildHaplotypeQuery(haplotypeName), collector);
      }

      ScoreDoc[] hits = collector.topDocs().scoreDocs;
      if (hits == null || hits.length <= 0) {
        return null;
      }
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Found " + hits.length + " haplotypes with the name '" + haplotypeName + "'");
      }
      return LuceneUtils.getResultSet(m_searcher, hits);
    } catch (IOException ex) {
      throw new PgkbException("Error looking up haplotypes", ex);
    }
  }

  /**
   * This finds the rs id in Lucene.
   *
   * @throws PgkbException if an error occurs while performing the search or retrieving a result
   */
  public AccessionIdentifier getRsId(String rsid) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Looking up RSID: '" + rsid + "'");
    }
    try {
      int hitsPerPage = 50;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, false);
      // The query is built once and reused for the optional second pass, instead of being rebuilt
      // the way getGenes rebuilds its query.
      Query query = LuceneQueryBuilder.buildRsIdQuery(rsid);
      m_searcher.search(query, collector);

      int totalHits = collector.getTotalHits();
      if (totalHits > hitsPerPage) {
        collector = TopScoreDocCollector.create(totalHits, false);
        m_searcher.search(query, collector);
      }

      ScoreDoc[] hits = collector.topDocs().scoreDocs;
      if (hits == null || hits.length <= 0) {
        return null;
      }
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Found " + hits.length + " RSIDs with id '" + rsid + "'");
      }
      // Because every match was collected, the multiple-results message lists all matching ids,
      // not just the first 50.
      if (hits.length == 1) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        accId.setDocument(m_searcher.doc(hits[0].doc));
        return accId;
      } else if (hits.length > 1) {
        throw new MultipleResultsException("Found " + hits.length + " hits for RSID '" + rsid + "' (" + buildMultipleResultMessage(hits) + ")");
      }
      return null;
    } catch (IOException ex) {
      throw new PgkbException("Error looking up genes", ex);
    }
  }

  public LuceneAccessionIdentifier getDrugIdentifier(String drugName, boolean strict) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start getDrug()...");
    }
    // The strict flag is passed through to buildDrugQuery inside getIdentifier.
    return getIdentifier(ObjectType.DRUG, drugName, strict);
  }

  /**
   * This finds the drug in Lucene.
   *
   * @throws PgkbException if an error occurs while performing the search or retrieving the result
   */
  public Drug getDrug(String drugName, boolean strict, Session session) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start getDrug()...");
    }
    try {
      // Fetches up to 10 hits. One hit is loaded from the session, zero falls back to a database
      // lookup by name, and more than one throws.
      ScoreDoc[] hits = m_searcher.search(LuceneQueryBuilder.buildDrugQuery(drugName, strict), null, 10).scoreDocs;
      if (hits == null) {
        return null;
      }
      if (hits.length != 1) {
        if (hits.length > 1) {
          if (sf_logger.isDebugEnabled()) {
            sf_logger.debug("Multiple drugs found for the name : " + drugName);
          }
          throw new MultipleResultsException("Found " + hits.length + " hits for drug '" + drugName + "' ("
              + buildMultipleResultMessage(hits) + ")");
        }
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Drug not found, name = " + drugName + "; searching DB...");
        }
        // With no index hit, the database is searched for a drug whose lowercased name equals the
        // lowercased input.
        return (Drug)doDbLookup(session, ObjectType.DRUG, drugName);
      }

      LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
      accId.setDocument(m_searcher.doc(hits[0].doc));
      // The accession id from the single hit is the key the session uses to load the DbDrug
      // entity.
      return (Drug)session.get(DbDrug.class, accId.getAccessionId());
    } catch (IOException ex) {
      throw new PgkbException("Error looking up drug", ex);
    }
  }

  @Nullable
  public SortedSet<LuceneAccessionIdentifier> getDrugs(String drugName, boolean strict) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start getDrugs()...");
    }
    try {
      int hitsPerPage = 50;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, false);
      // The same drug query as getDrug, but every match is collected through the two-pass pattern
      // instead of being capped at 10.
      m_searcher.search(LuceneQueryBuilder.buildDrugQuery(drugName, strict), collector);

      int totalHits = collector.getTotalHits();
      if (totalHits > hitsPerPage) {
        collector = TopScoreDocCollector.create(totalHits, false);
        m_searcher.search(LuceneQueryBuilder.buildDrugQuery(drugName, strict), collector);
      }

      ScoreDoc[] hits = collector.topDocs().scoreDocs;
      if (hits == null || hits.length <= 0) {
        return null;
      }
      // The debug line is written only when several drugs match; a single match logs nothing.
      if (sf_logger.isDebugEnabled() && hits.length > 1) {
        sf_logger.debug("Multiple drugs found for the name : " + drugName + " : " + hits.length);
      }
      return LuceneUtils.getResultSet(m_searcher, hits);
    } catch (IOException ex) {
      throw new PgkbException("Error looking up drugs", ex);
    }
  }

  public LuceneAccessionIdentifier getDiseaseIdentifier(String diseaseName, boolean strict) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start getDiseaseIdentifier()...");
    }
    // Disease identifiers honour the strict flag, unlike getGeneIdentifier, which is always
    // strict.
    return getIdentifier(ObjectType.DISEASE, diseaseName, strict);
  }

  /**
   * This finds the disease in Lucene.
   *
   * @throws PgkbException if an error occurs while performing the search or retrieving the result
   */
  public Disease getDisease(String diseaseName, boolean strict, Session session) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start getDisease()...");
    }
    try {
      // Same rules as getDrug: one hit is loaded, zero is looked up by name in the database, and
      // more than one throws.
      ScoreDoc[] hits = m_searcher.search(LuceneQueryBuilder.buildDiseaseQuery(diseaseName, strict), null, 10).scoreDocs;
      if (hits == null) {
        return null;
      }
      if (hits.length != 1) {
        if (hits.length > 1) {
          throw new MultipleResultsException("Found " + hits.length + " hits for disease '" + diseaseName
              + "' (" + buildMultipleResultMessage(hits) + ")");
        }
        if (sf_logger.isDebugEnabled()) {
          sf_logger.debug("Disease not found, name = " + diseaseName + "; searching DB...");
        }
        // The fallback compares lowercased disease names in the database.
        return (Disease)doDbLookup(session, ObjectType.DISEASE, diseaseName);
      }

      LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
      accId.setDocument(m_searcher.doc(hits[0].doc));
      // The session loads the DbDisease whose key is the accession id from the single hit.
      return (Disease)session.get(DbDisease.class, accId.getAccessionId());
    } catch (IOException ex) {
      throw new PgkbException("Error looking up disease", ex);
    }
  }

  public SortedSet<LuceneAccessionIdentifier> getDiseases(String diseaseName, boolean strict) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start getDiseases()...");
    }
    try {
      int hitsPerPage = 50;
      TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, false);
      // Like getDrugs, all matches are collected; although the method is not annotated @Nullable,
      // it still returns null when nothing matches.
      m_searcher.search(LuceneQueryBuilder.buildDiseaseQuery(diseaseName, strict), collector);

      int totalHits = collector.getTotalHits();
      if (totalHits > hitsPerPage) {
        collector = TopScoreDocCollector.create(totalHits, false);
        m_searcher.search(LuceneQueryBuilder.buildDiseaseQuery(diseaseName, strict), collector);
      }

      ScoreDoc[] hits = collector.topDocs().scoreDocs;
      if (hits == null || hits.length <= 0) {
        return null;
      }
      if (sf_logger.isDebugEnabled() && hits.length > 1) {
        sf_logger.debug("Multiple diseases found for the name : " + diseaseName + " : " + hits.length);
      }
      return LuceneUtils.getResultSet(m_searcher, hits);
    } catch (IOException ex) {
      throw new PgkbException("Error looking up diseases", ex);
    }
  }

  public LuceneAccessionIdentifier getIdentifier(ObjectType type, String name, boolean strict) throws PgkbException {
    try {
      ScoreDoc[] hits;
      // GENE, DRUG and DISEASE use their dedicated query builders; every other type goes through
      // buildTypedQuery. Each branch caps the search at 10 hits.
      switch (type) {
        case GENE:
          // For genes, strict selects buildStrictGeneQuery; otherwise the looser buildGeneQuery is
          // used.
          if (strict) {
            hits = m_searcher.search(LuceneQueryBuilder.buildStrictGeneQuery(name), null, 10).scoreDocs;
          } else {
            hits = m_searcher.search(LuceneQueryBuilder.buildGeneQuery(name), null, 10).scoreDocs;
          }
          break;
        case DRUG:
          hits = m_searcher.search(LuceneQueryBuilder.buildDrugQuery(name, strict), null, 10).scoreDocs;
          break;
        case DISEASE:
          hits = m_searcher.search(LuceneQueryBuilder.buildDiseaseQuery(name, strict), null, 10).scoreDocs;
          break;
        default:
          hits = m_searcher.search(LuceneQueryBuilder.buildTypedQuery(type, name, strict), null, 10).scoreDocs;
          break;
      }
      if (hits == null) {
        return null;
      }
      // Zero hits return null without any database fallback; two or more throw, naming the type in
      // the message.
      if (hits.length != 1) {
        if (hits.length > 1) {
          throw new MultipleResultsException("Found " + hits.length + " hits for " + type + " '" + name
              + "' (" + buildMultipleResultMessage(hits) + ")");
        }
        return null;
      }

      LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
      accId.setDocument(m_searcher.doc(hits[0].doc));
      return accId;
    } catch (IOException ex) {
      throw new PgkbException("Error looking up " + type, ex);
    }
  }

  private ScoreDoc[] retrieveAllScoreDocs(Query query) throws IOException {
    // The first pass is sized at 10. With 0 matches an empty array is returned, 10 matches need
    // one pass, and 11 trigger a second search sized 11, so every document of the query is
    // returned.
    int hitsPerPage = 10;

    TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, false);
    m_searcher.search(query, collector);

    int totalHits = collector.getTotalHits();
    if (totalHits > hitsPerPage) {
      collector = TopScoreDocCollector.create(totalHits, false);
      m_searcher.search(query, collector);
    }

    return collector.topDocs().scoreDocs;
  }

  public void listDiseases(de.schlichtherle.io.File file, Session session) throws PgkbException {
    PrintWriter writer = null;
    try {
      // FileWriter here comes from the TrueZIP library, matching the de.schlichtherle File
      // argument. The header row fixes five tab-separated columns that each data row follows in
      // order.
      writer = new PrintWriter(new FileWriter(file));
      writer.println("DrameVel Accession Id\tName\tAlternate Names\tCross-references\tExternal Vocabulary");

      // Every indexed disease is fetched by object type alone, so the export covers the whole
      // index for that type.
      ScoreDoc[] hits = retrieveAllScoreDocs(LuceneQueryBuilder.getObjectTypeQuery(ObjectType.DISEASE));
      for (ScoreDoc hit : hits) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        accId.setDocument(m_searcher.doc(hit.doc));
        writer.print(accId.getAccessionId());
        writer.print("\t");
        writer.print(accId.getName());
        writer.print("\t");
        // Alternate names come from the stored document fields, not from the database, and are
        // printed quoted and comma-terminated by printCsvList.
        printCsvList(writer, accId.getDocument().getValues("AlternateName"));
        writer.print("\t");
        printCrossReferences(writer, session, accId.getAccessionId(), DbDisease.class);
        writer.print("\t");
        printOntTerms(writer, session, accId.getAccessionId(), DbDisease.class);
        writer.println();
      }
    } catch (IOException ex) {
      // Only IOExceptions are wrapped; exceptions thrown by the Hibernate queries in the helpers
      // propagate unchanged.
      throw new PgkbException("Error finding diseases", ex);
    } finally {
      // The writer is closed in finally, so the file is released even when a row fails partway
      // through.
      IOUtils.closeQuietly(writer);
    }
  }

  public void listDrugs(de.schlichtherle.io.File file, Session session) throws PgkbException {
    PrintWriter writer = null;
    try {
      // The alternate-name query is prepared once here and rebound for each drug row.
      AlternateNameLookup altNameLookup = new AlternateNameLookup(session);
      // Positional parameters: 0 is the accession id, rebound for each row below; 1 is the
      // SMILES_ISO annotation type; 2 requires valid annotations. Parameters 1 and 2 are set once
      // and reused for every row.
      org.hibernate.Query smilesQuery = session.createQuery("select d.text from DbDataAnnotation d join d.targets t where t.accessionId = ? and d.type = ? and d.valid = ?")
          .setParameter(1, DataAnnotationType.SMILES_ISO)
          .setBoolean(2, true);

      writer = new PrintWriter(new FileWriter(file));
      writer.println("DrameVel Accession Id\tName\tGeneric Names\tTrade Names\tBrand Mixtures\tType" +
          "\tCross-references\tSMILES\tExternal Vocabulary");

      ScoreDoc[] hits = retrieveAllScoreDocs(LuceneQueryBuilder.getObjectTypeQuery(ObjectType.DRUG));
      for (ScoreDoc hit : hits) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        accId.setDocument(m_searcher.doc(hit.doc));
        writer.print(accId.getAccessionId());
        writer.print("\t");
        writer.print(accId.getName());
        writer.print("\t");
        writer.print(altNameLookup.getNames(AlternateNameType.GENERIC, accId.getAccessionId()));
        writer.print("\t");
        writer.print(altNameLookup.getNames(AlternateNameType.TRADE, accId.getAccessionId()));
        writer.print("\t");
        printCsvList(writer, accId.getDocument().getValues("BrandMixture"));
        writer.print("\t");
        // The drug-type column is left empty when the document has no drug type.
        if (accId.getDrugType() != null) {
          writer.print(accId.getDrugType().getDisplayName());
        }
        writer.print("\t");
        printCrossReferences(writer, session, accId.getAccessionId(), DbDrug.class);
        writer.print("\t");
        // Rebinding parameter 0 reuses the same Hibernate query object for each drug.
        List rez = smilesQuery.setString(0, accId.getAccessionId()).list();
        // SMILES is printed only when exactly one non-blank annotation exists; zero or several
        // annotations leave the column empty.
        if (rez != null && rez.size() == 1) {
          String smiles = (String)rez.iterator().next();
          if (!StringUtils.isBlank(smiles)) {
            writer.print(smiles);
          }
        }
        writer.print("\t");
        // The ontology-term column is last, matching the "External Vocabulary" header.
        printOntTerms(writer, session, accId.getAccessionId(), DbDrug.class);
        writer.println();
      }
    } catch (IOException ex) {
      throw new PgkbException("Error finding drugs", ex);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  private void printCrossReferences(PrintWriter writer, Session session, String accId, Class clz) {
    // The entity class name is spliced into the HQL, so the same helper serves DbDisease, DbDrug
    // and DbGene, as long as each has a crossReferences collection.
    List rezXR = session.createQuery("select c.resource,c.resourceId as line from " + clz.getName() + " d join d.crossReferences c where d.accessionId=?")
        .setParameter(0, accId)
        .list();

    // A TreeSet sorts and de-duplicates the entries. Rows (X, 2) and (X, 1) print as "X:1,X:2",
    // where X stands for the resource's short name.
    SortedSet<String> xrefs = Sets.newTreeSet();
    // No cross-references print nothing, leaving the column empty between its tabs.
    if (rezXR != null && rezXR.size() > 0) {
      for (Object result : rezXR) {
        Object[] results = (Object[])result;
        CrossReferenceResource xrr = (CrossReferenceResource)results[0];
        String xrefId = (String)results[1];
        xrefs.add(xrr.getShortName() + ":" + xrefId);
      }
      writer.print(Joiner.on(",").join(xrefs));
    }
  }

  private void printOntTerms(PrintWriter writer, Session session, String accId, Class clz) {
    // Selects resource, ontology id and term for the entity's ontology terms, using the same
    // class-name splicing as printCrossReferences.
    List rezOT = session.createQuery("select o.resource,o.ontologyId,o.term from " + clz.getName() + " d join d.ontologyTerms o where d.accessionId=?")
        .setParameter(0, accId)
        .list();

    SortedSet<String> terms = Sets.newTreeSet();
    if (rezOT != null && rezOT.size() > 0) {
      for (Object result : rezOT) {
        Object[] results = (Object[])result;
        OntologyResource resource = (OntologyResource)results[0];
        String resourceId = (String)results[1];
        String term = (String)results[2];
        // Each entry reads shortName:id(term), so resource short name X, id 7 and term foo give
        // "X:7(foo)"; the TreeSet keeps the entries sorted and unique.
        terms.add(resource.getShortName() + ":" + resourceId + "(" + term + ")");
      }
      writer.print(Joiner.on(",").join(terms));
    }
  }

  public void listGenes(de.schlichtherle.io.File file, Session session) throws PgkbException {
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(new FileWriter(file));
      writer.println("DrameVel Accession Id\tEntrez Id\tEnsembl Id\tName\tSymbol\tAlternate Names\tAlternate Symbols" +
          "\tIs VIP\tHas Variant Annotation\tCross-references");

      ScoreDoc[] hits = retrieveAllScoreDocs(LuceneQueryBuilder.getObjectTypeQuery(ObjectType.GENE));
      for (ScoreDoc hit : hits) {
        LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
        accId.setDocument(m_searcher.doc(hit.doc));
        writer.print(accId.getAccessionId());
        writer.print("\t");
        // The Entrez id is read from a document field named after the resource's short name; a
        // missing field leaves the column empty.
        String entrezId = accId.getDocument().get(CrossReferenceResource.ENTREZ_GENE.getShortName());
        if (entrezId != null) {
          writer.print(entrezId);
        }
        writer.print("\t");
        // The Ensembl id is read the same way, from the field named by ENSEMBL's short name.
        String ensemblId = accId.getDocument().get(CrossReferenceResource.ENSEMBL.getShortName());
        if (ensemblId != null) {
          writer.print(ensemblId);
        }
        writer.print("\t");
        writer.print(accId.getName());
        writer.print("\t");
        writer.print(accId.getSymbol());
        writer.print("\t");
        printCsvList(writer, accId.getDocument().getValues("AlternateName"));
        writer.print("\t");
        printCsvList(writer, accId.getDocument().getValues("AlternateSymbol"));
        writer.print("\t");
        // The "Is VIP" column is filled from isAnnotated and printed as true or false.
        writer.print(Boolean.toString(accId.isAnnotated()));
        writer.print("\t");
        // Fills the "Has Variant Annotation" column.
        writer.print(accId.getHasVariantPhenotype());
        writer.print("\t");
        // Genes have no ontology-term column, so the row ends after the cross-references.
        printCrossReferences(writer, session, accId.getAccessionId(), DbGene.class);
        writer.println();
      }
    } catch (IOException ex) {
      throw new PgkbException("Error finding genes", ex);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  private void printCsvList(PrintWriter writer, String[] values) {
    // Null prints nothing. Values a and b print as "a","b", with each value quoted and followed by
    // a comma, including the last one.
    if (values != null) {
      for (String value : values) {
        writer.print("\"");
        writer.print(value);
        writer.print("\",");
      }
    }
  }

  /**
   * A "static" lookup on gene, drug, and disease.
   *
   * @return an Object[2] -- if only one of gene,drug,disease then [0] will have name of that, and [1] will have accession identifier
   */
  public Object[] lookupGeneDrugDisease(String text, boolean strict) throws PgkbException {
    Object[] rez;
    IndexReader reader = null;
    IndexSearcher geneSearcher = null;
    IndexSearcher drugSearcher = null;
    IndexSearcher diseaseSearcher = null;

    try {
      // The reader belongs to m_searcher; the three searchers below are built on it and share it.
      reader = m_searcher.getIndexReader();

      int hitsPerPage = 10;
      TopScoreDocCollector geneCollector = TopScoreDocCollector.create(hitsPerPage, false);
      geneSearcher = new IndexSearcher(reader);
      // The gene query is always the non-strict buildGeneQuery, whatever strict is; drugs and
      // diseases honour the flag.
      geneSearcher.search(LuceneQueryBuilder.buildGeneQuery(text), geneCollector);
      ScoreDoc[] geneHits = geneCollector.topDocs().scoreDocs;

      TopScoreDocCollector drugCollector = TopScoreDocCollector.create(hitsPerPage, false);
      drugSearcher = new IndexSearcher(reader);
      drugSearcher.search(LuceneQueryBuilder.buildDrugQuery(text, strict), drugCollector);
      ScoreDoc[] drugHits = drugCollector.topDocs().scoreDocs;

      TopScoreDocCollector diseaseCollector = TopScoreDocCollector.create(hitsPerPage, false);
      diseaseSearcher = new IndexSearcher(reader);
      diseaseSearcher.search(LuceneQueryBuilder.buildDiseaseQuery(text, strict), diseaseCollector);
      ScoreDoc diseaseHits[] = diseaseCollector.topDocs().scoreDocs;

      // Each category counts as matched when its top-10 search returned at least one hit.
      boolean gotGenes = (geneHits != null && geneHits.length > 0);
      boolean gotDrugs = (drugHits != null && drugHits.length > 0);
      boolean gotDisease = (diseaseHits != null && diseaseHits.length > 0);

      rez = new Object[2];
      // A label is returned only when exactly one category matched. For example, text matching two
      // genes and no drugs or diseases gives {"Gene", null}.
      if (gotGenes && !gotDrugs && !gotDisease) {
        rez[0] = "Gene";
        // rez[1] is filled only when that category has exactly one hit; several hits leave it
        // null, with only the label set.
        if (geneHits.length == 1) {
          LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
          accId.setDocument(geneSearcher.doc(geneHits[0].doc));
          rez[1] = accId;
        }
        return rez;
      } else if (gotDrugs && !gotGenes && !gotDisease) {
        rez[0] = "Drug";
        if (drugHits.length == 1) {
          LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
          accId.setDocument(drugSearcher.doc(drugHits[0].doc));
          rez[1] = accId;
        }
        return rez;
      } else if (gotDisease && !gotGenes && !gotDrugs) {
        rez[0] = "Disease";
        if (diseaseHits.length == 1) {
          LuceneAccessionIdentifier accId = new LuceneAccessionIdentifier();
          accId.setDocument(diseaseSearcher.doc(diseaseHits[0].doc));
          rez[1] = accId;
        }
        return rez;
      }
    } catch (IOException ex) {
      throw new PgkbException("Error looking up diseases", ex);
    } finally {
      // All three searchers share the reader of m_searcher, which this method does not own, so the
      // reader is not handed to closeQuietly.
      LuceneUtils.closeQuietly(null, geneSearcher);
      LuceneUtils.closeQuietly(null, drugSearcher);
      LuceneUtils.closeQuietly(null, diseaseSearcher);
    }

    // Reached when no category or more than one category matched; the caller gets null instead of
    // an array.
    return null;
  }

  /**
   * This queries the database for case-insensitive matches of the given term.
   */
  private AccessionIdentifier doDbLookup(Session session, ObjectType type, String term) throws PgkbException {
    List results = null;
    // Each case compares the lowercased input against a lowercased entity column, which makes the
    // lookup case-insensitive.
    switch (type) {
      case GENE:
        results = session
            .createQuery("from DbGene as gene where lower(gene.symbol)=?")
            .setParameter(0, term.toLowerCase())
            .list();
        break;
      case DRUG:
        results = session
            .createQuery("from DbDrug as drug where lower(drug.name)=?")
            .setParameter(0, term.toLowerCase())
            .list();
        break;
      case DISEASE:
        results = session
            .createQuery("from DbDisease as disease where lower(disease.name)=?")
            .setParameter(0, term.toLowerCase())
            .list();
        break;
      // Types other than gene, drug and disease run no query; results stays null, size is 0, and
      // the method returns null.
      default:
        break;
    }
    int size = (results == null? 0 : results.size());
    // Only a single row is returned. Several rows return null after a debug line, unlike the index
    // lookups, which throw in that case.
    if (size == 1) {
      sf_logger.debug("Term '{}' found in DB (for {})", term, type.getDisplayName());
      // The row is cast to AccessionIdentifier, so the mapped entity classes must implement it for
      // the callers' casts to Gene, Drug or Disease.
      return (AccessionIdentifier)results.get(0);
    } else {
      if (size == 0) {
        sf_logger.debug("Term '{}' not found in DB (for {})", term, type.getDisplayName());
      } else {
        sf_logger.debug("Got multiple hits for term '{}' in DB (for {})", term, type.getDisplayName());
      }
    }
    return null;
  }

  /**
   * Created once per drug export. It holds a prepared alternate-name query and a DrugNameParser
   * bound to the same session, so it is valid only while that session is open.
   */
  private class AlternateNameLookup {
    private org.hibernate.Query m_alternateNameQuery;
    private DrugNameParser nameParser;

    public AlternateNameLookup(Session session) {
      // Parameter 0 is the alternate-name type and parameter 1 is the accession id; only names
      // marked valid are returned.
      m_alternateNameQuery = session.createQuery("select an.name from DbAlternateName an where an.valid=true and an.type=? and an.object.accessionId=?");
      nameParser = new DrugNameParser(session);
    }

    @SuppressWarnings("unchecked")
    public String getNames(AlternateNameType type, String accId) {
      SortedSet<String> names = Sets.newTreeSet();
      // Both parameters are rebound on each call, reusing the one query object.
      List rez = m_alternateNameQuery.setParameter(0, type).setParameter(1, accId).list();
      for (Object result : rez) {
        // Names are normalized before being added to the TreeSet, so names that normalize to the
        // same string appear once, in sorted order.
        names.add(nameParser.normalize((String)result));
      }
      // The names are joined with commas and no quoting; an object with no names gives an empty
      // string.
      return Joiner.on(",").join(names);
    }
  }
}
