/*
 * Builds Lucene queries over an index whose documents carry a "type" field plus name, symbol, id
 * and content fields. Exact-match builders lowercase the caller's text and compare it whole, with
 * TermQuery, against untokenized fields. Free-text search instead runs the text through
 * QueryParser once per field in a fixed table. Most builders AND an object-type restriction from
 * getObjectTypeQuery with a name or id sub-query. The class holds no mutable state: only constant
 * tables, a shared analyzer and a logger.
 */
package org.dramevel.util;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.ObjectType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Helper methods which create Lucene Queries.
 *
 */
public class LuceneQueryBuilder {

  private static final Logger sf_logger = LoggerFactory.getLogger(LuceneQueryBuilder.class);
  /**
   * Used in buildSearchQuery to parse fields flagged TRUE in sf_searchFieldsUnTokenized, in place
   * of the caller's analyzer.
   */
  private static final StandardAnalyzer sf_standardAnalyzer = new StandardAnalyzer(LuceneUtils.LUCENE_VERSION);
  /**
   * Fields searched by buildExactNameSearch as raw terms, so any text matched against them must
   * already be lowercased.
   */
  private static final String[] sf_simpleSearchFields = new String[] {
      "Name_untokenized",
      "Symbol_untokenized",
      "AlternateName_untokenized",
      "AlternateSymbol_untokenized",
      "BrandMixture_untokenized",
      "AccessionId"
  };
  /**
   * Parallel to sf_searchFieldsUnTokenized, sf_searchFieldClauses and sf_searchFieldBoosts: entry
   * x of each of the four arrays describes the same field, so all four must keep the same length
   * and order.
   */
  private static final String[] sf_searchFields = new String[] {
      "Name_untokenized",
      "Symbol_untokenized",
      "AlternateName_untokenized",
      "AlternateSymbol_untokenized",
      "BrandMixture_untokenized",
      "KnowledgeCategory_untokenized",
      "AccessionId",
      "Name",
      "Symbol",
      "AlternateName",
      "AlternateSymbol",
      "BrandMixture",
      "content",
      // ensure these fields are in, so that things
      // categorized as a "knowledge category" show up in results
      "KnowledgeCategory",
      "Related"
  };
  /**
   * TRUE selects sf_standardAnalyzer for the field at the same index; FALSE selects the analyzer
   * passed to buildSearchQuery.
   */
  private static final Boolean[] sf_searchFieldsUnTokenized = new Boolean[]  {
      TRUE,
      TRUE,
      TRUE,
      TRUE,
      TRUE,
      TRUE, // Category name
      FALSE,
      FALSE,
      FALSE,
      FALSE,
      FALSE,
      FALSE,
      FALSE,
      FALSE,
      FALSE
  };
  /**
   * All entries are SHOULD, so the combined per-field query matches when any one field matches.
   */
  private static final Occur[] sf_searchFieldClauses = new Occur[] {
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD, // Category name
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD,
      Occur.SHOULD
  };
  /**
   * A boost of 0 is never applied (see buildSearchQuery), so those fields keep Lucene's default
   * boost rather than being zeroed.
   */
  private static final float[] sf_searchFieldBoosts = new float[]{
      10f,
      10f,
      10f,
      10f,
      8f,
      0f, // Category name
      10f,
      10f,
      10f,
      10f,
      10f,
      8f,
      0f, // Content
      0f, // Categories
      2f // Related
  };
  // matches multiple contiguous whitespace, even one character long
  private static final Pattern sf_multispacePattern = Pattern.compile("\\s+");


  /**
   * Should not be instantiated.
   */
  private LuceneQueryBuilder() {
  }


  /**
   * Requires both the golden-path-position type and an exact dbSnpId match; "RS1234" is looked up
   * as "rs1234".
   */
  public static Query buildRsIdQuery(String rsid) {
    BooleanQuery query = new BooleanQuery();

    query.add(getObjectTypeQuery(ObjectType.GOLDEN_PATH_POSITION), Occur.MUST);
    query.add(new TermQuery(new Term("dbSnpId_untokenized", rsid.toLowerCase())), Occur.MUST);

    return query;
  }


  public static Query buildPmIdQuery(String pmid) {
    BooleanQuery query = new BooleanQuery();

    query.add(getObjectTypeQuery(ObjectType.LITERATURE), Occur.MUST);
    query.add(new TermQuery(new Term("PMID_untokenized", pmid.toLowerCase())), Occur.MUST);

    return query;
  }


  public static Query buildSubmissionIdQuery(String submissionId) {
    BooleanQuery query = new BooleanQuery();

    query.add(getObjectTypeQuery(ObjectType.SUBMISSION), Occur.MUST);
    query.add(new TermQuery(new Term("AccessionId", submissionId.toLowerCase())), Occur.MUST);

    return query;
  }


  /**
   * Builds a "safe" query that exactly matches all objects with the given name.
   * Complex structural queries must not be passed into this method.
   *
   * @param searchText the search (text) query string.
   */
  public static Query buildExactMatchQuery(String searchText, @Nullable Collection<ObjectType> typeFilters,
      @Nullable Collection<String> annoFilters) throws PgkbException {

    // Whitespace-only or null text becomes null here and is rejected.
    searchText = StringUtils.trimToNull(searchText);
    if (searchText == null) {
      throw new IllegalArgumentException("No search text: \"" + searchText + "\"");
    }

    // With filters, the text is trimmed and lowercased; the space collapsing below applies
    // only when no filters are given.
    if (CollectionUtils.isNotEmpty(typeFilters) || CollectionUtils.isNotEmpty(annoFilters)) {

      BooleanQuery query = new BooleanQuery();

      if (CollectionUtils.isNotEmpty(typeFilters)) {
        query.add(getObjectTypeQuery(typeFilters), Occur.MUST);
      }

      if (CollectionUtils.isNotEmpty(annoFilters)) {
        BooleanQuery annoQuery = new BooleanQuery();
        for (String anno : annoFilters) {
          // Each annotation name is both the field prefix and the value: "Clinical" becomes field
          // "Clinical_untokenized" with term "clinical"; the SHOULD clauses inside a MUST mean at
          // least one annotation must match.
          annoQuery.add(new TermQuery(new Term(anno + "_untokenized", anno.toLowerCase())), Occur.SHOULD);
        }
        query.add(annoQuery, Occur.MUST);
      }

      // In this branch the text is only lowercased, so "warfarin  sodium" keeps its double space
      // and must equal the stored term exactly.
      query.add(buildExactNameSearch(searchText.toLowerCase()), Occur.MUST);
      return query;

    } else {

      // Collapses runs of whitespace to one space, e.g. "warfarin \t sodium" becomes "warfarin
      // sodium".
      searchText = sf_multispacePattern.matcher(searchText.toLowerCase()).replaceAll(" ");

      // The PMID test runs before the prefix tests. Any text then starting with "rs" or "ps" is
      // also tried as an id, alongside the name search.
      if (LiteratureUtils.PMID_PATTERN.matcher(searchText).matches()) {
        return buildPmIdQuery(searchText);
      }

      // check if the search string looks like an rsid
      Query idQuery = null;
      // At most one of these two prefix tests can hold, so idQuery is set at most once.
      if (searchText.startsWith("rs")) {
        idQuery = buildRsIdQuery(searchText);
      }
      if (searchText.startsWith("ps")) {
        idQuery = buildSubmissionIdQuery(searchText);
      }

      // Restricts the name search to genes, drugs and diseases.
      BooleanQuery query = new BooleanQuery();

      // filter what kinds of objects we're searching for
      Query typeRestriction = getObjectTypeQuery(
          ObjectType.GENE,
          ObjectType.DRUG,
          ObjectType.DISEASE
      );
      query.add(typeRestriction, Occur.MUST);

      query.add(buildExactNameSearch(searchText), Occur.MUST);

      // Both sub-queries are SHOULD, so a document matches as an id hit or as a gene, drug or
      // disease name hit.
      if (idQuery != null) {
        BooleanQuery either = new BooleanQuery();
        either.add(idQuery, Occur.SHOULD);
        either.add(query, Occur.SHOULD);
        return either;
      }
      return query;
    }
  }


  /**
   * Adds one SHOULD term per field in sf_simpleSearchFields, so the result matches a document
   * whose value in any of those fields equals the whole text.
   */
  private static BooleanQuery buildExactNameSearch(String searchText) {
    BooleanQuery nameQuery = new BooleanQuery();
    for (String field : sf_simpleSearchFields) {
      nameQuery.add(new TermQuery(new Term(field, searchText)), Occur.SHOULD);
    }
    return nameQuery;
  }


  public static Query buildSearchQuery(Analyzer analyser, String searchText,
      @Nullable Collection<ObjectType> typeFilters) throws PgkbException {
    // Passes no annotation filters and keeps minor object types.
    return buildSearchQuery(analyser, searchText, typeFilters, null, false);
  }

  /**
   * Builds a query that searches for all objects given criteria.
   *
   * @param analyser a Lucene Analyzer object.
   * @param searchText the search (text) query string.
   * @param typeFilters if non-empty, only searches against certain object types.
   * @param annoFilters if non-empty, only searches against certain annotation types.
   * @param ignoreMinorObjects if true and no filters are given, do not search minor object types.
   */
  public static Query buildSearchQuery(Analyzer analyser, String searchText, @Nullable Collection<ObjectType> typeFilters,
      @Nullable Collection<String> annoFilters, boolean ignoreMinorObjects) throws PgkbException {

    try {

      BooleanQuery query = new BooleanQuery();

      // When filters are given, ignoreMinorObjects has no effect.
      if (CollectionUtils.isNotEmpty(typeFilters) || CollectionUtils.isNotEmpty(annoFilters)) {

        if (CollectionUtils.isNotEmpty(typeFilters)) {

          query.add(getObjectTypeQuery(typeFilters), Occur.MUST);
        }

        if (CollectionUtils.isNotEmpty(annoFilters)) {
          BooleanQuery annoQuery = new BooleanQuery();
          for (String anno : annoFilters) {
            annoQuery.add(new TermQuery(new Term(anno + "_untokenized", anno.toLowerCase())), Occur.SHOULD);
          }
          query.add(annoQuery, Occur.MUST);
        }

      } else {

        if (ignoreMinorObjects) {
          ObjectType[] ignoreList = {
              ObjectType.DATASET,
              ObjectType.SUBMISSION,
              ObjectType.USER,
              ObjectType.CYTOGENETIC_BAND,
              ObjectType.PROJECT,
              ObjectType.ONTOLOGY_TERM
          };
          // This clause only excludes; the MUST term query added afterwards supplies the documents
          // that can match.
          query.add(getObjectTypeQuery(ignoreList), Occur.MUST_NOT);
        }
      }

      // parse the search text against each field, skipping empty results
      BooleanQuery termQuery = new BooleanQuery();
      for (int x = 0; x < sf_searchFields.length; x++) {
        // A new parser is made per field because the default field and analyzer change with the
        // index.
        QueryParser qp = new QueryParser(LuceneUtils.LUCENE_VERSION,
            sf_searchFields[x],
            (sf_searchFieldsUnTokenized[x] ? sf_standardAnalyzer : analyser));
        Query q = qp.parse(searchText);
        // When the analyzer leaves no terms for a field, the parser returns a BooleanQuery with no
        // clauses; such results are skipped rather than added.
        if (!(q instanceof BooleanQuery && ((BooleanQuery)q).getClauses().length == 0)) {
          if (sf_searchFieldBoosts[x] > 0) {
            q.setBoost(sf_searchFieldBoosts[x]);
          }
          termQuery.add(q, sf_searchFieldClauses[x]);
        }
      }
      query.add(termQuery, Occur.MUST);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Query string [" + searchText + "] becomes [" + query.toString() + "]");
      }

      return query;

    } catch (ParseException ex) {
      // handleParseException returns the exception, and it is thrown here.
      throw handleParseException(searchText, ex);
    }
  }


  /**
   * Matches a gene only by lowercased accession id, untokenized name or untokenized symbol, with
   * no alternate names.
   */
  public static Query buildStrictGeneQuery(String geneSymbol) {
    geneSymbol = geneSymbol.toLowerCase();

    BooleanQuery query = new BooleanQuery();
    query.add(getObjectTypeQuery(ObjectType.GENE), Occur.MUST);

    BooleanQuery subQuery = new BooleanQuery();
    subQuery.add(new TermQuery(new Term("AccessionId", geneSymbol)), Occur.SHOULD);
    subQuery.add(new TermQuery(new Term("Name_untokenized", geneSymbol)), Occur.SHOULD);
    subQuery.add(new TermQuery(new Term("Symbol_untokenized", geneSymbol)), Occur.SHOULD);
    query.add(new BooleanClause(subQuery, Occur.MUST));

    return query;
  }


  /**
   * The field is the resource short name plus "_untokenized"; unlike the other builders, xrefId is
   * not lowercased.
   */
  public static Query buildStrictObjectXrefQuery(ObjectType type, CrossReferenceResource xrefResource, String xrefId) {

    BooleanQuery query = new BooleanQuery();

    query.add(getObjectTypeQuery(type), Occur.MUST);

    query.add(new TermQuery(new Term(xrefResource.getShortName() + "_untokenized", xrefId)), Occur.MUST);

    return query;
  }


  /**
   * Adds the tokenized Name and AlternateName fields to the exact-name fields; as single TermQuery
   * clauses they match only when the whole lowercased symbol equals one indexed token.
   */
  public static Query buildGeneQuery(String geneSymbol) {
    geneSymbol = geneSymbol.toLowerCase();

    BooleanQuery query = new BooleanQuery();
    query.add(getObjectTypeQuery(ObjectType.GENE), Occur.MUST);

    BooleanQuery subQuery = buildExactNameSearch(geneSymbol);

    subQuery.add(new TermQuery(new Term("Name", geneSymbol)), Occur.SHOULD);
    subQuery.add(new TermQuery(new Term("AlternateName", geneSymbol)), Occur.SHOULD);
    query.add(new BooleanClause(subQuery, Occur.MUST));

    return query;
  }

  /**
   * Combines the exact-name fields with single-term clauses on Name and AccessionId, restricted to
   * haplotypes.
   */
  public static Query buildHaplotypeQuery(String haplotypeName) {
    haplotypeName = haplotypeName.toLowerCase();

    BooleanQuery query = new BooleanQuery();
    query.add(getObjectTypeQuery(ObjectType.HAPLOTYPE), Occur.MUST);

    BooleanQuery subQuery = buildExactNameSearch(haplotypeName);

    subQuery.add(new TermQuery(new Term("Name", haplotypeName)), Occur.SHOULD);
    subQuery.add(new TermQuery(new Term("AccessionId", haplotypeName)), Occur.SHOULD);
    query.add(new BooleanClause(subQuery, Occur.MUST));

    return query;
  }

  /**
   * With strict true, only the exact untokenized fields are searched; otherwise single-token
   * matches on Name, AlternateName and BrandMixture are added.
   */
  public static Query buildDrugQuery(String drugName, boolean strict) {
    drugName = drugName.toLowerCase();

    BooleanQuery query = new BooleanQuery();
    query.add(getObjectTypeQuery(ObjectType.DRUG), Occur.MUST);

    BooleanQuery subQuery = buildExactNameSearch(drugName);

    if (!strict) {
      subQuery.add(new TermQuery(new Term("Name", drugName)), Occur.SHOULD);
      subQuery.add(new TermQuery(new Term("AlternateName", drugName)), Occur.SHOULD);
      subQuery.add(new TermQuery(new Term("BrandMixture", drugName)), Occur.SHOULD);
    }
    query.add(new BooleanClause(subQuery, Occur.MUST));

    return query;
  }

  public static Query buildDiseaseQuery(String diseaseName, boolean strict) {
    // Delegates to buildTypedQuery with the disease type.
    return buildTypedQuery(ObjectType.DISEASE,  diseaseName,  strict);
  }

  /**
   * Same shape as buildDrugQuery but for any type, and without the BrandMixture clause.
   */
  public static Query buildTypedQuery(ObjectType type,  String name,  boolean strict) {
    name = name.toLowerCase();

    BooleanQuery query = new BooleanQuery();
    query.add(getObjectTypeQuery(type), Occur.MUST);

    BooleanQuery subQuery = buildExactNameSearch(name);

    if (!strict) {
      subQuery.add(new TermQuery(new Term("Name", name)), Occur.SHOULD);
      subQuery.add(new TermQuery(new Term("AlternateName", name)), Occur.SHOULD);
    }
    query.add(new BooleanClause(subQuery, Occur.MUST));

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Query string [" + type + ":" + name + "] becomes [" + query.toString() + "]");
    }
    return query;
  }


  /**
   * Inspects the raw text for two known causes and gives a friendlier message; any other failure
   * keeps the parser's own message.
   */
  private static PgkbException handleParseException(String searchText, ParseException ex) {

    if (searchText.startsWith("*") || searchText.startsWith("?")) {
      return new LuceneParseException("Sorry, but queries cannot start with a wild card character.", ex);
    }

    if (searchText.startsWith("AND") || searchText.startsWith("OR")) {
      return new LuceneParseException("Sorry, but queries cannot start with an AND or an OR.", ex);
    }

    // TODO: let's try and be a *bit* more nice
    return new PgkbException(ex.getMessage(), ex);
  }


  /**
   * One type gives a bare TermQuery; two or more give an OR of SHOULD clauses; none gives a
   * BooleanQuery with no clauses.
   */
  public static Query getObjectTypeQuery(ObjectType... types) {

    Term term = new Term("type");

    if (types.length == 1) {
      return new TermQuery(term.createTerm(types[0].getShortName().toLowerCase()));
    }

    // otherwise, an OR
    return getObjectTypeQuery(Arrays.asList(types));
  }

  /**
   * Type short names are lowercased to match the indexed "type" terms.
   */
  private static Query getObjectTypeQuery(Collection<ObjectType> types) {
    BooleanQuery query = new BooleanQuery();

    Term term = new Term("type");

    for (ObjectType type : types) {
      query.add(new TermQuery(term.createTerm(type.getShortName().toLowerCase())), Occur.SHOULD);
    }

    return query;
  }
}
