/*
 * Wraps one Lucene Document from a search hit as a read-only AccessionIdentifier. Getters read
 * named stored fields, while the interface setters and several getters throw
 * UnsupportedOperationException. Boolean properties come from hasFlag, which scans the
 * multi-valued "flags" field. Alternate names, related objects and submission records are parsed
 * once into sorted sets and cached in fields. Callers must call setDocument before any getter; the
 * optional IndexSearcher is needed only by getSubmissionRecords, which runs further index queries.
 * Equality, hashing and ordering rest on the accession ID alone.
 */
package org.dramevel.search;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.dramevel.api.DrugType;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.KnowledgeCategoryAware;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbPharmacogeneticKnowledgeCategories;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.user.DbProject;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.util.LuceneQueryBuilder;
import org.dramevel.util.comparators.AccessionIdentifierComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An accession identifier derived from a Lucene search result.
 *
 */
public class LuceneAccessionIdentifier implements AccessionIdentifier, KnowledgeCategoryAware {
  private static final Logger sf_logger = LoggerFactory.getLogger(LuceneAccessionIdentifier.class);
  /**
   * Used only by getSubmissionRecords to look up submission documents; null when built with the
   * no-argument constructor.
   */
  private IndexSearcher m_searcher;
  /**
   * Backing document for nearly every getter; any getter that reads it throws NullPointerException
   * while it is unset.
   */
  private Document m_luceneDocument;
  /**
   * Relevance score of the hit, kept for callers; nothing in this class uses it for ordering or
   * equality.
   */
  private float m_score;

  /**
   * Lazy caches, each filled on the first call to its getter from the document set at that time;
   * setDocument does not clear them, so a later document change is not reflected in sets already
   * built.
   */
  private SortedSet<String> m_alternateNames;
  private SortedSet<String> m_alternateSymbols;
  private SortedSet<Submission> m_submissionRecords;
  private SortedSet<AccessionIdentifier> m_relatedGenes;
  private SortedSet<AccessionIdentifier> m_relatedDrugs;
  private SortedSet<AccessionIdentifier> m_relatedDiseases;


  /**
   * Leaves the searcher null, so getSubmissionRecords throws if the document has any
   * submissionRecord values.
   */
  public LuceneAccessionIdentifier() {
  }

  public LuceneAccessionIdentifier(IndexSearcher searcher) {
    m_searcher = searcher;
  }

  IndexSearcher getSearcher() {
    return m_searcher;
  }

  public Document getDocument() {
    return m_luceneDocument;
  }

  public void setDocument(Document doc) {
    m_luceneDocument = doc;
  }

  public float getScore() {
    return m_score;
  }

  public void setScore(float score) {
    m_score = score;
  }

  @Override
  public String getAccessionId() {
    return m_luceneDocument.get("AccessionId");
  }

  @Override
  public void setAccessionId(String id) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.lookupByName(m_luceneDocument.get("type"));
  }

  @Override
  public String getName() {
    return m_luceneDocument.get("Name");
  }

  @Override
  public void setName(String name) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public String getSymbol() {
    return m_luceneDocument.get("Symbol");
  }

  @Override
  public void setSymbol(String symbol) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  /**
   * Builds a sorted set from every AlternateName value; a document without the field yields an
   * empty set, and duplicate values collapse into one. The cached set itself is returned, so
   * changes made by a caller show in later calls.
   */
  public SortedSet<String> getAlternateNames() {
    if (m_alternateNames == null) {
      m_alternateNames = Sets.newTreeSet();
      String[] vals = m_luceneDocument.getValues("AlternateName");
      if (vals != null) {
        m_alternateNames.addAll(Arrays.asList(vals));
      }
    }
    return m_alternateNames;
  }

  /**
   * Same lazy pattern as alternate names, over the AlternateSymbol values.
   */
  public Set<String> getAlternateSymbols() {
    if (m_alternateSymbols == null) {
      m_alternateSymbols = Sets.newTreeSet();
      String[] vals = m_luceneDocument.getValues("AlternateSymbol");
      if (vals != null) {
        m_alternateSymbols.addAll(Arrays.asList(vals));
      }
    }
    return m_alternateSymbols;
  }

  public String getPMID() {
    return m_luceneDocument.get("PMID");
  }

  public String getRsId() {
    return m_luceneDocument.get("dbSnpId");
  }

  @Override
  public boolean isAnnotated() {
    return hasFlag(SearchFlag.ANNOTATED);
  }

  @Override
  public void setAnnotated(boolean isAnnotated) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public int getSyncVersion() {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public void setSyncVersion(int version) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  public DrugType getDrugType() {
    return DrugType.lookupByName(m_luceneDocument.get("DrugType"));
  }

  public SubmissionType getSubmissionType() {
    return SubmissionType.lookupByName(m_luceneDocument.get("SubmissionType"));
  }

  @Override
  public boolean getHasGenotypeData() {
    return hasFlag(SearchFlag.GENOTYPE_DATA);
  }

  @Override
  public void setHasGenotypeData(boolean hasData) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public boolean getHasPhenotypeData() {
    return hasFlag(SearchFlag.PHENOTYPE_DATA);
  }

  @Override
  public void setHasPhenotypeData(boolean hasData) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  public boolean getHasClinicalAnnotation() {
    return hasFlag(SearchFlag.CLINICAL_ANNOTATIONS);
  }

  public boolean getHasCpic() {
    return hasFlag(SearchFlag.DOSING_GUIDELINES);
  }

  public boolean getHasFdaLabel() {
    return hasFlag(SearchFlag.DRUG_LABEL);
  }

  /**
   * Throws on every call instead of reading a flag, unlike the other data getters.
   */
  @Override
  public boolean getHasRelationshipData() {
    throw new UnsupportedOperationException("hasRelationshipData property is deprecated");
  }

  @Override
  public void setHasRelationshipData(boolean hasData) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  public boolean getHasVariants() {
    return hasFlag(SearchFlag.VARIANT_ANNOTATIONS);
  }

  public boolean getHasVariantPhenotype() {
    return hasFlag(SearchFlag.VARIANT_ANNOTATIONS);
  }

  public boolean isVip() {
    return hasFlag(SearchFlag.VIP);
  }

  public boolean isNeedsGpml() {
    return hasFlag(SearchFlag.NEEDS_GPML);
  }

  public boolean isNeedsApproval() {
    return hasFlag(SearchFlag.NEEDS_APPROVAL);
  }

  /**
   * Maps five flags to object types in a new HashSet on each call, e.g. stored flags "vip" and
   * "drug_label" give {VIP, DRUG_LABEL}.
   */
  public Set<ObjectType> getConnectionTypes() {
    Set<ObjectType> types = Sets.newHashSet();
    if (hasFlag(SearchFlag.DOSING_GUIDELINES)) {
      types.add(ObjectType.DOSING_GUIDELINE);
    }
    if (hasFlag(SearchFlag.DRUG_LABEL)) {
      types.add(ObjectType.DRUG_LABEL);
    }
    if (hasFlag(SearchFlag.CLINICAL_ANNOTATIONS)) {
      types.add(ObjectType.CLINICAL_ANNOTATION);
    }
    if (hasFlag(SearchFlag.VARIANT_ANNOTATIONS)) {
      types.add(ObjectType.VARIANT_ANNOTATION);
    }
    if (hasFlag(SearchFlag.VIP)) {
      types.add(ObjectType.VIP);
    }
    return types;
  }

  public boolean getHasRelatedDiseases() {
    // Only checks that the field exists, not how many RelatedDisease values are stored.
    return m_luceneDocument.get("HasRelatedDisease") != null;
  }

  /**
   * Get the diseases related to this accession identifier.
   * Note that the symbol and various properties may not be set.
   */
  public SortedSet<AccessionIdentifier> getRelatedDiseases() {
    if (m_relatedDiseases == null) {
      m_relatedDiseases = Sets.newTreeSet();
      String[] vals = m_luceneDocument.getValues("RelatedDisease");
      for (String v : vals) {
        // Each value is "id:name"; the split limit of 2 keeps later colons in the name, e.g.
        // "PA1:a:b" gives id "PA1" and name "a:b", and a value without a colon gets a null name.
        String[] data = v.split(":", 2);
        // Related objects are new DbAccessionIdentifier instances holding only id, name and type;
        // the TreeSet orders them through their own compareTo.
        DbAccessionIdentifier accId = new DbAccessionIdentifier();
        accId.setAccessionId(data[0]);
        accId.setName(data.length > 1 ? data[1] : null);
        accId.setObjectType(ObjectType.DISEASE);
        m_relatedDiseases.add(accId);
      }
    }
    return m_relatedDiseases;
  }

  public boolean getHasRelatedDrugs() {
    return m_luceneDocument.get("HasRelatedDrug") != null;
  }

  /**
   * Get the drugs related to this accession identifier.
   * Note that the symbol and various properties may not be set.
   */
  public SortedSet<AccessionIdentifier> getRelatedDrugs() {
    if (m_relatedDrugs == null) {
      m_relatedDrugs = Sets.newTreeSet();
      String[] vals = m_luceneDocument.getValues("RelatedDrug");
      for (String v : vals) {
        // Same "id:name" layout as the disease values, producing drug-typed identifiers.
        String[] data = v.split(":", 2);
        DbAccessionIdentifier accId = new DbAccessionIdentifier();
        accId.setAccessionId(data[0]);
        accId.setName(data[1]);
        accId.setObjectType(ObjectType.DRUG);
        m_relatedDrugs.add(accId);
      }
    }
    return m_relatedDrugs;
  }

  public boolean getHasRelatedGenes() {
    return m_luceneDocument.get("HasRelatedGene") != null;
  }

  /**
   * Get the genes related to this accession identifier.
   * Note that the name and various properties may not be set.
   */
  public SortedSet<AccessionIdentifier> getRelatedGenes() {
    if (m_relatedGenes == null) {
      m_relatedGenes = Sets.newTreeSet();
      String[] vals = m_luceneDocument.getValues("RelatedGene");
      for (String v : vals) {
        // Values here are "id:symbol", so the second part fills the symbol rather than the name.
        String[] data = v.split(":");
        DbAccessionIdentifier accId = new DbAccessionIdentifier();
        accId.setAccessionId(data[0]);
        accId.setSymbol(data[1]);
        accId.setObjectType(ObjectType.GENE);
        m_relatedGenes.add(accId);
      }
    }
    return m_relatedGenes;
  }

  public String getExternalLink() {
    return m_luceneDocument.get("ExternalLink");
  }

  @Override
  public int getVersion() {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public void setVersion(int version) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || !(obj instanceof AccessionIdentifier)) {
      return false;
    }
    AccessionIdentifier accId = (AccessionIdentifier)obj;
    return new EqualsBuilder()
        .append(getAccessionId(), accId.getAccessionId())
        .isEquals();
  }

  @Override
  public int hashCode() {
    return (new HashCodeBuilder(37, 41))
        .append(getAccessionId())
        .toHashCode();
  }

  /**
   * Compare ordered by AccessionIdentifier.
   */
  @Override
  public int compareTo(Object obj) {
    if (this == obj) {
      return 0;
    }
    if (obj instanceof AccessionIdentifier) {
      return AccessionIdentifierComparator.getComparator().compare(this, (AccessionIdentifier)obj);
    }
    return -1;
  }

  /**
   * Case-insensitive match of the enum constant's name against each value of the flags field, e.g.
   * a stored "vip" satisfies SearchFlag.VIP; the field is read again on every call, with no
   * caching.
   */
  boolean hasFlag(SearchFlag flag) {
    String[] values = m_luceneDocument.getValues("flags");
    if (values != null) {
      for (String val : values) {
        if (val.equalsIgnoreCase(flag.name())) {
          return true;
        }
      }
    }
    return false;
  }

  public SortedSet<Submission> getSubmissionRecords() {
    // Built once; a document without submissionRecord values gives an empty set and never touches
    // the searcher.
    if (m_submissionRecords == null) {
      m_submissionRecords = Sets.newTreeSet();
      String[] values = m_luceneDocument.getValues("submissionRecord");
      if (values != null) {
        if (m_searcher == null) {
          throw new NullPointerException("No searcher specified");
        }
        TermQuery typeTerm = (TermQuery)LuceneQueryBuilder.getObjectTypeQuery(ObjectType.SUBMISSION);
        // One wrapper is reused across hits by swapping its document, only to read each hit's
        // accession ID.
        LuceneAccessionIdentifier subAccId = new LuceneAccessionIdentifier();
        try {
          for (String val : values) {
            // Each query requires both the submission object type and an AccessionId term equal to
            // the lowercased record value.
            BooleanQuery query = new BooleanQuery();
            query.add(typeTerm, BooleanClause.Occur.MUST);
            // A TermQuery is not analyzed, so the lowercased value must equal the indexed
            // AccessionId term exactly.
            query.add(new TermQuery(new Term("AccessionId", val.toLowerCase())), BooleanClause.Occur.MUST);
            int hitsPerPage = 20;
            TopScoreDocCollector collector = TopScoreDocCollector.create(hitsPerPage, true);
            m_searcher.search(query, collector);
            int totalHits = collector.getTotalHits();
            // The first search keeps 20 hits; if more matched, the query runs again with a
            // collector sized to the total, e.g. 35 matches trigger a second run that keeps all
            // 35.
            if (totalHits > hitsPerPage) {
              collector = TopScoreDocCollector.create(totalHits, true);
              m_searcher.search(query, collector);
            }
            ScoreDoc[] hits = collector.topDocs().scoreDocs;
            if (hits != null && hits.length > 0) {

              for (ScoreDoc hit : hits) {
                Document doc = m_searcher.doc(hit.doc);
                subAccId.setDocument(doc);
                // Each submission gets its id from the hit's AccessionId and one project per
                // Author value, holding only that nickname.
                Submission sub = new DbSubmission();
                sub.setSubmissionId(subAccId.getAccessionId());
                String[] nicknameValues = doc.getValues("Author");
                if (nicknameValues != null) {
                  for (String nickname : nicknameValues) {
                    Project project = new DbProject();
                    project.setNickname(nickname);
                    sub.addProject(project);
                  }
                }
                m_submissionRecords.add(sub);
              }

            }
          }
        } catch (IOException ex) {
          // The cached set is assigned before the loop, so after an IOException a later call
          // returns whatever was added before the failure.
          throw new RuntimeException("Error running lucene query", ex);
        }
      }
    }
    return m_submissionRecords;
  }

  @Override
  public PharmacogeneticKnowledgeCategories getKnowledgeCategories() {
    // Builds a fresh category set on every call from the KnowledgeCategory values; any exception
    // while looking up or adding is logged and the categories gathered so far are returned.
    PharmacogeneticKnowledgeCategories cats = new DbPharmacogeneticKnowledgeCategories();
    try {
      String[] values = m_luceneDocument.getValues("KnowledgeCategory");
      if (values != null) {
        for (String val : values) {
          cats.addCategory(KnowledgeCategory.lookupByName(val));
        }
      }
    } catch(Exception ex) {
      sf_logger.error("Error getting knowledge categories", ex);
    }
    return cats;
  }

  @Override
  public void setKnowledgeCategories(PharmacogeneticKnowledgeCategories cats) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public void addKnowledgeCategory(KnowledgeCategory cat) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  @Override
  public void removeKnowledgeCategory(KnowledgeCategory cat) {
    throw new UnsupportedOperationException("Not supported in LuceneAccessionIdentifier");
  }

  public LuceneLiterature getLiteratureObject() {
    // Each call wraps the current document in a new LuceneLiterature view.
    return new LuceneLiterature(this);
  }

  /**
   * [VIP] PA Ontology - symbol/name
   */
  @Override
  public String toString() {
    // Gives "[short type name] id - symbol", falling back to the name when the symbol is null.
    StringBuilder strBuilder = new StringBuilder()
        .append("[")
        .append(getObjectType().getShortName())
        .append("] ")
        .append(getAccessionId())
        .append(" - ");
    String v = getSymbol();
    if (v != null) {
      strBuilder.append(v);
    } else {
      strBuilder.append(getName());
    }
    return strBuilder.toString();
  }
}
