package org.dramevel.search;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.Chromosome;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.api.DataSource;
import org.dramevel.api.Dataset;
import org.dramevel.api.Disease;
import org.dramevel.api.Drug;
import org.dramevel.api.DrugType;
import org.dramevel.api.Gene;
import org.dramevel.api.GeneticTest;
import org.dramevel.api.GeneticTestLink;
import org.dramevel.api.Haplotype;
import org.dramevel.api.HaplotypeAllele;
import org.dramevel.api.KnowledgeCategory;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.OntologyTermsAware;
import org.dramevel.api.PharmacogeneticKnowledgeCategories;
import org.dramevel.api.VariantResourceLinks;
import org.dramevel.api.annotation.AllelePhenotype;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.api.annotation.LiteratureAnnotation;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.CrossReferencesAware;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.AccessionObjectUtils;
import org.dramevel.util.AlternateNameUtils;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.VariantUtils;
import org.dramevel.util.parser.DrugNameParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Lucene {@link Document}s for indexing DrameVel objects.
 *
 */
public class PgkbDocumentFactory {
  public static final String UNTOKENIZED_SUFFIX = "_untokenized";
  public static final String CONTENT = "content";
  public static final String ACCESSION_ID = "AccessionId";
  public static final String OBJECT_TYPE = "type";
  public static final String NAME = "Name";
  public static final String ALTERNATE_NAME = "AlternateName";
  public static final String BRAND_MIXTURE = "BrandMixture";
  public static final String SYMBOL = "Symbol";
  public static final String ALTERNATE_SYMBOL = "AlternateSymbol";
  public static final String FLAGS = "flags";
  public static final String IS_ANNOTATED = "IsAnnotated";
  public static final String IS_CURATED = "IsCurated";
  public static final String IS_VIP = "IsVip";
  public static final String NEEDS_APPROVAL = "NeedsApproval";
  public static final String NEEDS_GPML = "NeedsGpml";
  public static final String HAS_GENOTYPE_DATA = "HasGenotypeData";
  public static final String HAS_PHENOTYPE_DATA = "HasPhenotypeData";
  public static final String HAS_RELATED_DISEASE = "HasRelatedDisease";
  public static final String HAS_RELATED_DRUG = "HasRelatedDrug";
  public static final String HAS_RELATED_GENE = "HasRelatedGene";
  public static final String HAS_VARIANTPHENOTYPE = "HasVariantPhenotype";
  public static final String HAS_LINKED_DATA = "HasDatasets";
  public static final String HAS_DOSING = "HasDosing";
  public static final String HAS_DRUG_LABEL = "HasDrugLabel";
  public static final String HAS_CLINANN = "HasClinicalAnnotation";
  public static final String HAS_GENE_TEST = "HasGeneTest";
  public static final String HAS_HAPLOTYPES = "HasHaplotypes";
  public static final String RELATED = "Related";
  public static final String RELATED_DRUG = "RelatedDrug";
  public static final String RELATED_DISEASE = "RelatedDisease";
  public static final String RELATED_GENE = "RelatedGene";
  public static final String DBSNP_ID = "dbSnpId";
  public static final String PMID = "PMID";
  public static final String DRUGBANK = "drugBank";
  public static final String SUBMISSION_RECORD = "submissionRecord";
  public static final String AUTHOR = "Author";
  public static final String YEAR = "Year";
  public static final String JOURNAL = "Journal";
  public static final String EMAIL = "Email";
  public static final String KEYWORD = "Keyword";
  public static final String ONTOLOGY_TERM = "OntologyTerm";
  public static final String ONTOLOGY_ID = "OntologyId";
  public static final String ONTOLOGY_RESOURCE = "OntologyResource";
  public static final String ONTOLOGY_CHILDREN = "OntologyChildren";
  public static final String KNOWLEDGE_CATEGORY = "KnowledgeCategory";
  public static final String GRANT_ID = "GrantId";
  public static final String ABSTRACT = "Abstract";
  public static final String CITATION = "Citation";
  public static final String LIT_ID = "LitId";
  public static final String LIT_TYPE = "LitType";
  public static final String LITANN_ACCESSION_ID = "LitAnnAccessionId";
  public static final String LITANN_ID = "LitAnnId";
  public static final String LITANN_XREF_ID = "LitAnnXrefId";
  public static final String LITANN_XREF_RESOURCE = "LitAnnXrefRsrc";
  public static final String GP_START_POSITION = "GpStartPosition";
  public static final String GP_STOP_POSITION = "GpStopPosition";
  public static final String GP_POSITION = "GpPosition";
  public static final String SUBMISSION_TYPE = "SubmissionType";
  public static final String DRUG_TYPE = "DrugType";
  public static final String AUTOANN_ACCESSION_ID = "AutoAnnAccessionId";
  public static final String EXTERNAL_LINK = "ExternalLink";
  public static final String CHROMOSOME = "Chromosome";

  /**
   * How a field is set up in the field cache.
   */
  private enum FieldMode {
    ID,
    DATA,
    NAME,
    TEXT,
    INDEXED
  }

  private static final Logger sf_logger = LoggerFactory.getLogger(PgkbDocumentFactory.class);
  // this number format will helpfully put positions into alphabetical and numerical order
  private static final NumberFormat sf_positionFormatter = new DecimalFormat("#000000000");
  // helper variables
  private static final File sf_luceneStorePath = new File(Global.getProperty("lucene.store.dir"));
  private static final int sf_pdfConverterPause = 1000;
  private static final int sf_pdfMaxRetry = 3;

  /**
   * Maps a base field name to one or more definitions; each definition yields one Field per value
   * added.
   */
  private Multimap<String, FieldWrapper> m_fieldCache = HashMultimap.create();
  private Session m_sessionH3 = HibernateUtils.getSession();
  // used for preview branch
  private Session m_liveSession;
  private Session m_previewSession;
  // helpers
  @Nonnull private DrugNameParser m_drugNameParser;

  /**
   * Prepare the factory.
   *
   * @throws PgkbException if there is a problem establishing database sessions
   */
  public PgkbDocumentFactory()
      throws PgkbException {
    // Live and preview sessions are opened only on the preview schema. Otherwise they stay null
    // and create(Pathway) skips the approval checks.
    if (DbUtils.isPreviewSchema(m_sessionH3)) {
      m_liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      m_previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    }
    m_drugNameParser = new DrugNameParser(m_sessionH3);

    // these are the fields that addToDocument knows how to build
    initializeField(OBJECT_TYPE, FieldMode.ID);
    initializeField(ACCESSION_ID, FieldMode.ID);
    initializeField(CONTENT, FieldMode.INDEXED);
    initializeField(NAME, FieldMode.NAME);
    initializeField(FLAGS, FieldMode.DATA);
    initializeField(RELATED, FieldMode.NAME);
    initializeField(RELATED_GENE, FieldMode.DATA);
    initializeField(RELATED_DRUG, FieldMode.DATA);
    initializeField(RELATED_DISEASE, FieldMode.DATA);
    initializeField(ONTOLOGY_ID, FieldMode.NAME);
    initializeField(ONTOLOGY_TERM, FieldMode.NAME);
    initializeField(ONTOLOGY_RESOURCE, FieldMode.ID);
  }

  /**
   * Registers the field definitions for the given field name according to the given mode.
   *
   * @param fieldName name of the field
   * @param mode how the field should be treated
   */
  private void initializeField(@Nonnull String fieldName, @Nonnull FieldMode mode) {
    // basename is the name without an "UNTOKENIZED_SUFFIX"
    switch (mode) {
      case ID:
        // Both ID definitions pass basenameOnly, so neither gets the suffix. Each value is written
        // twice under the same name: once stored as given, once unstored and lowercased. Neither
        // copy is analyzed.
        initializeField(fieldName, true, true, false, false, false, false, false, false);
        initializeField(fieldName, true, false, false, false, true, false, false, false);
        break;
      case TEXT:
        initializeField(fieldName, true, true, true, true, false, false, false, false);
        break;
      case DATA:
        initializeField(fieldName, true, true, false, false, false, false, false, false);
      // No break above: a DATA field falls through into the NAME case, so each value yields three
      // fields: the stored, unanalyzed base field plus both NAME definitions.
      case NAME:
        // tokenize is false and basenameOnly is false, so this definition is written as name +
        // UNTOKENIZED_SUFFIX, stored and analyzed. The next one uses the base name and is unstored
        // and analyzed.
        initializeField(fieldName, false, true, false, true, false, false, false, false);
        initializeField(fieldName, false, false, true, true, false, false, false, false);
        break;
      case INDEXED:
        initializeField(fieldName, true, false, true, true, false, false, false, false);
        break;
      default:
        break;
    }
  }

  /**
   * Registers a single field definition for the given field name in the field cache.
   *
   * @param fieldName {@link Field#getName()}
   * @param basenameOnly if you set this field to `true`, the field name never gets the suffix
   * {@link #UNTOKENIZED_SUFFIX}
   * @param store {@link Field#isStored()}
   * @param tokenize if `false` (and not basenameOnly), the field name gets the suffix {@link #UNTOKENIZED_SUFFIX}
   * @param analyze {@link Field.Index#ANALYZED}
   * @param lowercase if true, all input will be lowercased
   * @param calculateNorms {@link Field#setOmitNorms(boolean)} to `!calculateNorms`
   * @param calculateVectors {@link Field#setTermVector(Field.TermVector)}
   * @param calculateTermFrequencies {@link Field#setOmitTermFreqAndPositions(boolean)} to `!calculateTermFrequencies`
   */
  private void initializeField(@Nonnull String fieldName,
                               boolean basenameOnly,
                               boolean store,
                               boolean tokenize,
                               boolean analyze,
                               boolean lowercase,
                               boolean calculateNorms,
                               boolean calculateVectors,
                               boolean calculateTermFrequencies) {
    FieldWrapper fw = new FieldWrapper();
    fw.fieldName = fieldName;
    // Only the field name depends on tokenize. Analysis is decided by analyze alone, so a field
    // with the suffix can still be analyzed.
    if (!basenameOnly && !tokenize) {
      fw.fieldName = fieldName + UNTOKENIZED_SUFFIX;
    }
    fw.fieldIndex = analyze ? Field.Index.ANALYZED : Field.Index.NOT_ANALYZED;
    fw.fieldStore = store ? Field.Store.YES : Field.Store.NO;
    fw.vector = calculateVectors ? Field.TermVector.YES : Field.TermVector.NO;
    fw.omitNorms = !calculateNorms;
    fw.omitTermFreqAndPositions = !calculateTermFrequencies;
    fw.lowercase = lowercase;

    // The cache is keyed by the base name, not the suffixed one, so addToDocument finds every
    // definition from the constant it is given. Every definition registered by the constructor
    // omits norms, term vectors and term frequencies and positions. Index-time boosts therefore
    // have no effect on these fields, and phrase queries cannot match them.
    m_fieldCache.put(fieldName, fw);
  }

  /**
   * Always call this when you are done with this IndexFactory, in order to tidy up any loose ends
   */
  public void shutdown() {
    HibernateUtils.close(m_sessionH3);
    HibernateUtils.close(m_liveSession);
    HibernateUtils.close(m_previewSession);
  }

  /**
   * Internal method for generating the {@link Field} instances and adding them to the document.
   *
   * @param doc - the document to add the field to
   * @param fieldName - the name of the field (this must match up with one of the class static fields)
   * @param values - the values to add to the field.
   */
  private void addToDocument(@Nonnull Document doc, @Nonnull String fieldName, @Nullable Collection<String> values) {
    // A null collection adds nothing, null or empty elements are skipped, and a name never
    // registered in the cache adds nothing.
    if (values == null) {
      return;
    }

    Collection<FieldWrapper> fields = m_fieldCache.get(fieldName);
    // fields that were never initialized are silently skipped
    if (CollectionUtils.isNotEmpty(fields)) {
      for (String value : values) {
        if (StringUtils.isNotEmpty(value)) {
          for (FieldWrapper fw : fields) {
            doc.add(fw.buildField(value));
          }
        }
      }
    }
  }

  /**
   * Internal method for generating the {@link Field} instances and adding them to the document.
   *
   * @param doc - the document to add the field to
   * @param fieldName - the name of the field (this must match up with one of the class static fields)
   * @param text    - the text to add to the field.
   */
  private void addToDocument(@Nonnull Document doc, @Nonnull String fieldName, @Nullable String text) {
    // Blank or whitespace-only text is skipped, but other text is added untrimmed.
    if (StringUtils.trimToNull(text) == null) {
      return;
    }

    Collection<FieldWrapper> fields = m_fieldCache.get(fieldName);
    // fields that were never initialized are silently skipped
    if (CollectionUtils.isNotEmpty(fields)) {
      for (FieldWrapper fw : fields) {
        doc.add(fw.buildField(text));
      }
    }
  }

  /**
   * Adds the type of object to the document.
   * @param doc the Document to which this field will be applied
   * @param type the ObjectType of the object being represented
   */
  private void addType(@Nonnull Document doc, @Nonnull ObjectType type) {
    addToDocument(doc, OBJECT_TYPE, type.getShortName());
    // add in a human-readable name
    addToDocument(doc, CONTENT, type.getDisplayName());
  }

  /**
   * Adds a flag to the document.
   *
   * @param doc the Document to which this field will be applied
   * @param flag the flag to add
   */
  private void addFlag(@Nonnull Document doc, @Nonnull SearchFlag flag) {
    // The enum name is lowercased, e.g. GENOTYPE_DATA becomes "genotype_data" in FLAGS, which is
    // registered in DATA mode.
    addToDocument(doc, FLAGS, flag.name().toLowerCase());
  }

  /**
   * Looks up the interface of a persistent object from its object type.
   *
   * @param obj the persistent object for which you want to know the real class
   * @return the interface of which the class is an instance, or null if the object is not handled
   */
  protected Class getClass(@Nonnull Object obj) {
    if (obj instanceof AccessionIdentifier) {
      return ((AccessionIdentifier) obj).getObjectType().getInterface();
    }
    if (obj instanceof Submission) {
      return ObjectType.SUBMISSION.getInterface();
    }
    if (obj instanceof User) {
      return ObjectType.USER.getInterface();
    }
    // Callers get null for any other type and must handle it.
    sf_logger.warn("Don't know how to handle " + obj.getClass().getName());
    return null;
  }

  /**
   * Prepare a document for any object that has the basic properties of AccessionObject
   *
   * @param accObj the object with which you are concerned
   * @return a ready-to-use Document
   */
  @SuppressWarnings("unchecked")
  @Nonnull
  private Document getDocument(@Nonnull AccessionObject accObj) {
    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, accObj.getAccessionId());
    // substring(2) drops the first two characters, so for an id like "AB123" content also gets
    // "123". An id shorter than two characters throws.
    addToDocument(doc, CONTENT, accObj.getAccessionId().substring(2));
    addType(doc, accObj.getObjectType());
    if (accObj.getName() != null) {
      addKeyword(doc, NAME, accObj.getName(), 100);
    }
    if (accObj.getSymbol() != null) {
      addKeyword(doc, SYMBOL, accObj.getSymbol(), 100);
    }

    if (accObj.getHasGenotypeData()) {
      addFlag(doc, SearchFlag.GENOTYPE_DATA);
      // Flag fields hold their own name as the value, e.g. field HasGenotypeData holds
      // "HasGenotypeData". Passing false keeps it out of content.
      addText(doc, HAS_GENOTYPE_DATA, HAS_GENOTYPE_DATA, false);
    }
    if (accObj.getHasPhenotypeData()) {
      addFlag(doc, SearchFlag.PHENOTYPE_DATA);
      addText(doc, HAS_PHENOTYPE_DATA, HAS_PHENOTYPE_DATA, false);
    }
    if (accObj.isAnnotated()) {
      // these are, in general, not visible fields, and they should be added only if they need to be seen
      addFlag(doc, SearchFlag.ANNOTATED);
      addText(doc, IS_ANNOTATED, IS_ANNOTATED, false);
    }
    if (accObj.isCurated()) {
      addFlag(doc, SearchFlag.CURATED);
      addText(doc, IS_CURATED, IS_CURATED, false);
    }

    if (accObj instanceof CrossReferencesAware) {
      addCrossReferences(doc, ((CrossReferencesAware) accObj).getCrossReferences());
    }
    if (accObj instanceof OntologyTermsAware) {
      addOntologyTerms(doc, ((OntologyTermsAware) accObj).getOntologyTerms());
    }
    return doc;
  }

  /**
   * Replaces the HTML entities for accented i and e with plain letters.
   * @param text text that needs attention
   * @return the text with those entities replaced
   */
  private String removeEntities(String text) {
    text = text.replaceAll("&iacute;", "i");
    text = text.replaceAll("&eacute;", "e");

    return text;
  }

  // adding keywords and text

  /**
   * Adds a keyword to the document with the default boost.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param value value of the field to be added
   */
  private void addKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value) {
    addKeyword(doc, key, value, true);
  }

  private void addKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value, boolean addToContent) {
    addKeyword(doc, key, value, 1, addToContent);
  }

  /**
   * Adds a keyword to the document with the given boost.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param value value of the field to be added
   * @param boost boost factor (higher number means more importance in search)
   */
  private void addKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value, float boost) {
    addKeyword(doc, key, value, boost, true);
  }

  private void addKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value, float boost, boolean addToContent) {
    addKeyword(doc, key, value, boost, addToContent, true);
  }

  private void addKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value,
                          float boost, boolean addToContent, boolean store) {
    if (value != null) {
      // The untokenized copy is lowercased before entity replacement, so entities in any letter
      // case are replaced here. It is always stored; the store flag only affects the analyzed copy
      // below.
      Field f = new Field(key + UNTOKENIZED_SUFFIX, removeEntities(value.toLowerCase()), Field.Store.YES, Field.Index.NOT_ANALYZED);
      f.setBoost(boost);
      doc.add(f);
      f = new Field(key, value, (store ? Field.Store.YES : Field.Store.NO), Field.Index.ANALYZED);
      // large boosts are damped on the analyzed field
      if (boost >= 2) {
        f.setBoost(boost / 1.70f);
      }
      else {
        f.setBoost(boost);
      }
      doc.add(f);
      if (addToContent) {
        addToDocument(doc, CONTENT, removeEntities(value));
      }
    }
  }

  /**
   * Adds a collection of keywords to document.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param values collection of values to be added to the field
   */
  private void addKeywords(@Nonnull Document doc, @Nonnull String key, @Nullable Collection values) {
    addKeywords(doc, key, values, 1, true);
  }

  /**
   * Adds a collection of keywords to document, with the given boost.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param values collection of values to be added to the field
   * @param boost boost factor (higher number means more importance in search)
   */
  @SuppressWarnings("rawtypes")
  private void addKeywords(@Nonnull Document doc, @Nonnull String key, @Nullable Collection values,
                           float boost, boolean addToContent) {
    if (values != null) {
      for (Object obj : values) {
        // Elements must be non-null, since toString is called on each.
        addKeyword(doc, key, obj.toString(), boost, addToContent);
      }
    }
  }

  /**
   * Adds keyword to document, but doesn't store it.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param value value of the field to be added
   */
  private void addUnstoredKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value) {
    addUnstoredKeyword(doc, key, value, 1, true);
  }

  private void addUnstoredKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value, boolean addToContent) {
    addUnstoredKeyword(doc, key, value, 1, addToContent);
  }

  /**
   * Adds keyword to document, but doesn't store it.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param value value of the field to be added
   * @param boost boost factor (higher number means more importance in search)
   */
  private void addUnstoredKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value, float boost) {
    addUnstoredKeyword(doc, key, value, boost, true);
  }

  private void addUnstoredKeyword(@Nonnull Document doc, @Nonnull String key, @Nonnull String value,
                                  float boost, boolean addToContent) {
    // Only the analyzed copy is left unstored; addKeyword still stores the lowercased untokenized
    // copy.
    addKeyword(doc, key, value, boost, addToContent, false);
  }

  /**
   * Adds a collection of keywords to document, but doesn't store them.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param values collection of values to be added to the field
   */
  @SuppressWarnings("rawtypes")
  private void addUnstoredKeywords(@Nonnull Document doc, @Nonnull String key, @Nullable Collection values,
                                   boolean addToContent) {
    if (values != null && values.size() > 0) {
      for (Object obj : values) {
        addUnstoredKeyword(doc, key, obj.toString(), addToContent);
      }
    }
  }

  /**
   * Adds text to document.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param value text to be added to the field
   */
  private void addText(@Nonnull Document doc, @Nonnull String key, @Nullable String value) {
    addText(doc, key, value, true);
  }

  private void addText(@Nonnull Document doc, @Nonnull String key, @Nullable String value, boolean addToContent) {
    // A null value adds nothing. An empty string is not filtered here, but addToDocument drops it
    // from content.
    if (value != null) {
      Field f = new Field(key, value, Field.Store.YES, Field.Index.ANALYZED);
      doc.add(f);
      if (addToContent) {
        addToDocument(doc, CONTENT, value);
      }
    }
  }

  /**
   * Adds text to document, but doesn't store it.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param value text to be added to the field
   */
  private void addUnstoredText(@Nonnull Document doc, @Nonnull String key, @Nullable String value) {
    if (value != null) {
      Field f = new Field(key, value, Field.Store.NO, Field.Index.ANALYZED);
      doc.add(f);
      addToDocument(doc, CONTENT, value);
    }
  }

  /**
   * Adds a collection of text to document, but doesn't store them.
   * @param doc the Document to which this field will be applied
   * @param key name of the field to be added
   * @param values collection of text values to be added to the field
   */
  @SuppressWarnings("rawtypes")
  private void addUnstoredTexts(@Nonnull Document doc, @Nonnull String key, @Nullable Collection values) {
    if (values != null && values.size() > 0) {
      for (Object obj : values) {
        addUnstoredText(doc, key, obj.toString());
      }
    }
  }

  private void addOntologyTerms(@Nonnull Document doc, @Nullable Collection<OntologyTerm> terms) {
    if (terms != null && terms.size() > 0) {
      for (OntologyTerm term : terms) {
        // this will be the search hook
        addToDocument(doc, ONTOLOGY_ID, term.getOntologyId());
        addToDocument(doc, ONTOLOGY_TERM, term.getTerm());
      }
    }
  }

  private void addCrossReferences(@Nonnull Document doc, @Nullable Collection<CrossReference> xrefs) {
    if (xrefs != null && xrefs.size() > 0) {
      for (CrossReference xref : xrefs) {
        addCrossReference(doc, xref);
      }
    }
  }

  private void addAlternateNames(@Nonnull Document doc, @Nonnull ObjectType type, @Nonnull String accessionId) {
    List<AlternateName> altNames = m_sessionH3.createQuery("from DbAlternateName n " +
        "where n.object.accessionId = ? and n.valid = ?")
        .setString(0, accessionId)
        .setBoolean(1, true)
        .list();
    if (altNames.size() > 0) {
      for (AlternateName altName : altNames) {
        String name = altName.getName();
        // Drug names are normalized by the parser before indexing.
        if (type == ObjectType.DRUG) {
          name = m_drugNameParser.normalize(name);
        }
        if (altName.getType() == AlternateNameType.SYMBOL) {
          // Symbols get boost 2, which is about 1.18 on the analyzed copy, and go into content.
          // Brand mixtures and other names stay out of content.
          addKeyword(doc, ALTERNATE_SYMBOL, name, 2, true);
        } else if (altName.getType() == AlternateNameType.BRAND_MIXTURE) {
          addKeyword(doc, BRAND_MIXTURE, name, 1f, false);
        } else {
          addKeyword(doc, ALTERNATE_NAME, name, 1f, false);
        }
      }
    }
  }

  private void addCrossReference(@Nonnull Document doc, @Nullable CrossReference xref) {
    if (xref != null) {
      CrossReferenceResource resource = xref.getResource();
      // DRAMEVEL and LOCAL references are skipped entirely, content included.
      if (resource != CrossReferenceResource.DRAMEVEL && resource != CrossReferenceResource.LOCAL) {
        if (resource == CrossReferenceResource.ENTREZ_GENE) {
          addKeyword(doc, CrossReferenceResource.ENTREZ_GENE.getShortName(), xref.getResourceId());
        } else if (resource == CrossReferenceResource.ENSEMBL) {
          addKeyword(doc, CrossReferenceResource.ENSEMBL.getShortName(), xref.getResourceId());
        } else if (resource == CrossReferenceResource.UNIPROT) {
          addKeyword(doc, CrossReferenceResource.UNIPROT.getShortName(), xref.getResourceId());
        } else if (resource == CrossReferenceResource.PUBMED) {
          addKeyword(doc, PMID, xref.getResourceId());
          // PubMed ids are indexed under both "PMID" and "pmid".
          addKeyword(doc, PMID.toLowerCase(), xref.getResourceId());
        } else if (resource == CrossReferenceResource.DRUGBANK) {
          addKeyword(doc, DRUGBANK, xref.getResourceId());
        } else if (resource != null) {
          addUnstoredKeyword(doc, resource.toString(), xref.getResourceId());
        }
        // xref
        addToDocument(doc, CONTENT, xref.getResourceId());
      }
    }
  }

  private void addPharmacogeneticKnowledgeCategories(@Nonnull Document doc,
                                                     PharmacogeneticKnowledgeCategories categories) {
    // categories must be non-null.
    if (categories.isPharmacodynamic()) {
      addFlag(doc, SearchFlag.PD);
      // The short name is stored and the display name unstored, both at boost 110, about 64.7 on
      // the analyzed copy.
      addKeyword(doc, KNOWLEDGE_CATEGORY, KnowledgeCategory.PHARMACODYNAMICS.getShortName(), 110);
      addUnstoredKeyword(doc, KNOWLEDGE_CATEGORY, KnowledgeCategory.PHARMACODYNAMICS.getDisplayName(), 110);
    }
    if (categories.isPharmacokinetic()) {
      addFlag(doc, SearchFlag.PK);
      addKeyword(doc, KNOWLEDGE_CATEGORY, KnowledgeCategory.PHARMACOKINETICS.getShortName(), 110);
      addUnstoredKeyword(doc, KNOWLEDGE_CATEGORY, KnowledgeCategory.PHARMACOKINETICS.getDisplayName(), 110);
    }
  }

  private void addRelatedAccessionIdentifiers(@Nonnull Document doc, @Nullable Collection<? extends AccessionIdentifier> accIds) {
    if (accIds != null && accIds.size() > 0) {
      boolean hasDisease = false;
      boolean hasDrug = false;
      boolean hasGene = false;
      for (AccessionIdentifier accId : accIds) {
        switch (accId.getObjectType()) {
          case DISEASE:
            hasDisease = true;
            break;
          case DRUG:
            hasDrug = true;
            break;
          case GENE:
            hasGene = true;
            break;
          default:
            break;
        }
        addRelatedAccessionIdentifier(doc, accId);
      }
      //set these flags on the main object
      if (hasDisease) {
        addText(doc, HAS_RELATED_DISEASE, HAS_RELATED_DISEASE, false);
      }
      if (hasDrug) {
        addText(doc, HAS_RELATED_DRUG, HAS_RELATED_DRUG, false);
      }
      if (hasGene) {
        addText(doc, HAS_RELATED_GENE, HAS_RELATED_GENE, false);
      }
    }
  }

  private void addRelatedAccessionIdentifier(@Nonnull Document doc, @Nullable AccessionIdentifier accId) {
    if (accId != null) {
      // related names are not added to content
      if (accId.getSymbol() != null) {
        addToDocument(doc, RELATED, accId.getSymbol());
      }
      addToDocument(doc, RELATED, accId.getName());

      if (accId.getObjectType() == ObjectType.GENE) {
        // Stored as "accessionId:symbol", e.g. "PA1:ABC".
        addToDocument(doc, RELATED_GENE, accId.getAccessionId() + ":" + accId.getSymbol());
        // For genes only synonyms and symbols are added; drugs and diseases pass null as the type.
        addRelatedAlternateNames(doc, accId.getAccessionId(), AlternateNameType.SYNONYM);
        addRelatedAlternateNames(doc, accId.getAccessionId(), AlternateNameType.SYMBOL);
      } else if (accId.getObjectType() == ObjectType.DRUG) {
        addToDocument(doc, RELATED_DRUG, accId.getAccessionId() + ":" + accId.getName());
        addRelatedAlternateNames(doc, accId.getAccessionId(), null);
      } else if (accId.getObjectType() == ObjectType.DISEASE) {
        addToDocument(doc, RELATED_DISEASE, accId.getAccessionId() + ":" + accId.getName());
        addRelatedAlternateNames(doc, accId.getAccessionId(), null);
      }
    }
  }

  private void addRelatedAlternateNames(@Nonnull Document doc, @Nonnull String accessionId,
                                        @Nullable AlternateNameType type) {
    List<AlternateName> altNames = AlternateNameUtils.getAlternateNames(m_sessionH3, accessionId,
        type, null, true);
    if (altNames.size() > 0) {
      for (AlternateName altName : altNames) {
        addToDocument(doc, RELATED, altName.getName());
      }
    }
  }

  private void addDataAnnotations(@Nonnull Document doc, @Nullable AccessionIdentifier accId) {
    if (doc != null && accId != null) {
      List results = m_sessionH3.createQuery(
          "select da from DbDataAnnotation da join da.targets t " +
              "where t.accessionId = ? and da.valid = ?")
          .setString(0, accId.getAccessionId())
          .setBoolean(1, true)
          .list();
      boolean hasDosing = false;
      boolean hasLabel = false;
      for (Object result : results) {
        DbDataAnnotation ann = (DbDataAnnotation) result;
        // Targets include the indexed object itself, since the query joins on it, so it is also
        // written among its own related fields.
        addRelatedAccessionIdentifiers(doc, ann.getRelatedObjects());
        addRelatedAccessionIdentifiers(doc, ann.getTargets());
        addToDocument(doc, CONTENT, ann.getText());
        if (ann.getType() == DataAnnotationType.DOSING_GUIDELINE) {
          hasDosing = true;
        } else if (ann.getType() == DataAnnotationType.DRUG_LABEL) {
          hasLabel = true;
        }
      }
      if (hasDosing) {
        // Each flag is added once, however many annotations of that type exist.
        addFlag(doc, SearchFlag.DOSING_GUIDELINES);
        addKeyword(doc, HAS_DOSING, HAS_DOSING, false);
      }
      if (hasLabel) {
        addFlag(doc, SearchFlag.DRUG_LABEL);
        addKeyword(doc, HAS_DRUG_LABEL, HAS_DRUG_LABEL, false);
      }
    }
  }

  private boolean hasVariantAnnotations(AccessionIdentifier accId) throws PgkbException {
    Iterator it = null;
    if (accId.getObjectType() == ObjectType.DRUG) {
      it = m_sessionH3.createQuery("select 1 from DbBasicVariantAnnotation vAnn join vAnn.relatedDrugs d " +
          "where d.accessionId = ?")
          .setString(0, accId.getAccessionId())
          .iterate();
    } else if (accId.getObjectType() == ObjectType.GENE) {
      it = m_sessionH3.createQuery("select 1 from DbBasicVariantAnnotation vAnn join vAnn.location.genes g " +
          "where g.accessionId = ?")
          .setString(0, accId.getAccessionId())
          .iterate();
    }
    return it != null && it.hasNext();
  }

  protected int handleVariants(@Nonnull Document doc, @Nonnull AccessionIdentifier accId) throws PgkbException {
    int docBoost = 0;
    boolean hasVariantPhenotypes = false;
    boolean hasVariantAnnotations = false;

    Set<String> rsids = Sets.newHashSet();
    if (accId instanceof Gene) {
      Gene gene = (Gene) accId;
      // The gene's chromosome must be non-null here; create(Gene) calls this only when the
      // chromosome is set.
      rsids.addAll(VariantUtils.lookupVariants(m_sessionH3, gene.getChromosome().getName(),
          gene.getGpStartPosition(), gene.getGpStopPosition()));
    } else if (accId instanceof Disease) {
      // For diseases, rsids is filled only from annotation locations below.
      hasVariantPhenotypes = (Long) m_sessionH3.createQuery("select count(vp.accessionId) from DbVariantPhenotype vp join vp.relatedDiseases d " +
        "where d.accessionId=?")
        .setString(0, accId.getAccessionId())
        .uniqueResult() > 0;
    }

    for (VariantLocation location : VariantUtils.lookupAnnotationLocations(m_sessionH3, accId)) {
      rsids.add(location.getRsId());
      hasVariantAnnotations = true;
    }

    // The variant boost is +4 when there is any variant phenotype or annotation, and +8 more when
    // level-1 clinical annotations exist, so the result is 0, 4 or 12. dbSNP ids are indexed only
    // in the boosted case.
    if (hasVariantPhenotypes || hasVariantAnnotations) {
      docBoost += 4;
      // addClinicalAnnotations adds rsIds into rsids, so it must run before the loop below that
      // indexes them.
      if (addClinicalAnnotations(doc, accId, rsids)) {
        docBoost += 8;
      }
      addFlag(doc, SearchFlag.VARIANT_ANNOTATIONS);
      for (String id : rsids) {
        addUnstoredKeyword(doc, DBSNP_ID, id);
      }
    }
    return docBoost;
  }

  private boolean addClinicalAnnotations(@Nonnull Document doc, @Nonnull AccessionIdentifier accId, @Nonnull Set<String> rsids) {
    // A set, so an annotation found both through the gene's location and through related genes is
    // counted once.
    Set<ClinicalAnnotation> annotations = Sets.newHashSet();
    if (accId.getObjectType() == ObjectType.GENE) {
      List<ClinicalAnnotation> rez = m_sessionH3.createQuery("select ca from DbClinicalAnnotation ca join ca.location.genes g " +
        "where g.accessionId=? and ca.levelOfEvidence.term like '1%'")
      .setString(0, accId.getAccessionId())
      .list();
      if (rez != null && rez.size() > 0) {
        annotations.addAll(rez);
      }
    }
    // The HQL path is built as "ca.related" + short name + "s", so the object's short name must
    // name a related collection on the clinical annotation, or the query fails. Only levels of
    // evidence whose term begins with "1" are counted.
    List<ClinicalAnnotation> rez = m_sessionH3.createQuery("select ca from DbClinicalAnnotation ca join ca.related" + accId.getObjectType().getShortName() + "s ro " +
      "where ro.accessionId=? and ca.levelOfEvidence.term like '1%'")
      .setString(0, accId.getAccessionId())
      .list();
    if (rez != null && rez.size() > 0) {
      annotations.addAll(rez);
    }

    if (annotations.size() > 0) {
      addFlag(doc, SearchFlag.CLINICAL_ANNOTATIONS);
      addUnstoredKeyword(doc, HAS_CLINANN, HAS_CLINANN);

      Set<AccessionIdentifier> accIds = Sets.newHashSet();
      for (ClinicalAnnotation cAnn : annotations) {
        VariantLocation location = cAnn.getLocation();
        // The location itself is assumed non-null; only its rsId is checked.
        if (location.getRsId() != null) {
          rsids.add(location.getRsId());
        }
        if (location.getGenes() != null && location.getGenes().size() > 0) {
          accIds.addAll(location.getGenes());
        }
        if (cAnn.getRelatedDiseases() != null && cAnn.getRelatedDiseases().size() > 0) {
          accIds.addAll(cAnn.getRelatedDiseases());
        }
        if (cAnn.getRelatedDrugs() != null && cAnn.getRelatedDrugs().size() > 0) {
          accIds.addAll(cAnn.getRelatedDrugs());
        }
        if (cAnn.getRelatedGenes() != null && cAnn.getRelatedGenes().size() > 0) {
          accIds.addAll(cAnn.getRelatedGenes());
        }
      }
      // The object being indexed appears in its own annotations' gene, drug or disease lists. The
      // first entry with its accession id is removed so that the object is not listed as related
      // to itself.
      AccessionIdentifier duplicate = null;
      for (AccessionIdentifier ai : accIds) {
        if (ai.getAccessionId().equals(accId.getAccessionId())) {
          duplicate = ai;
          break;
        }
      }
      if (duplicate != null) {
        accIds.remove(duplicate);
      }
      addRelatedAccessionIdentifiers(doc, accIds);
      return true;
    }
    return false;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with
   * {@link CytogeneticBand} setting match against searches for that cytogenetic band.
   *
   * @param cytogeneticBand the CytogeneticBand to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull CytogeneticBand cytogeneticBand) {
    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, Long.toString(cytogeneticBand.getId()));
    addType(doc, ObjectType.CYTOGENETIC_BAND);
    addText(doc, NAME, cytogeneticBand.getChromosome().getName() + ":" + cytogeneticBand.getName(), false);
    addUnstoredText(doc, ALTERNATE_NAME, cytogeneticBand.getName());

    return doc;
  }

  @Nonnull
  public Document create(@Nonnull DataAnnotation dataAnn) throws PgkbException {
    Document doc = new Document();

    //search through targets and get drug(s)
    AccessionIdentifier drugId = null;
    Set<String> drugSet  = Sets.newHashSet();
    for (AccessionIdentifier accId : dataAnn.getTargets()) {
      if (accId.getObjectType() == ObjectType.DRUG) {
        drugSet.add(accId.getName());
        drugId = accId;
      }
    }

    // if we found a drug, use the drug's accession id as the accession id
    addToDocument(doc, ACCESSION_ID,  drugId != null ? drugId.getAccessionId() : Long.toString(dataAnn.getId()));
    if (dataAnn.getType() == DataAnnotationType.DOSING_GUIDELINE) {
      addToDocument(doc, OBJECT_TYPE, ObjectType.DOSING_GUIDELINE.getShortName());
      addFlag(doc, SearchFlag.DOSING_GUIDELINES);
    } else if (dataAnn.getType() == DataAnnotationType.DRUG_LABEL) {
      addToDocument(doc, OBJECT_TYPE, ObjectType.DRUG_LABEL.getShortName());
      addFlag(doc, SearchFlag.DRUG_LABEL);
    } else {
      addToDocument(doc, OBJECT_TYPE, dataAnn.getType().getShortName());
    }

    for (DataSource source : dataAnn.getSources()) {
      StringBuilder sb = new StringBuilder();
      sb.append(source.getDisplayName());
      // drugSet is a HashSet, so duplicate names collapse and their order is unspecified. For
      // example, source "S" with drugs A and B gives "S for A, B" or "S for B, A".
      String drugNames = Joiner.on(", ").join(drugSet);
      if (!drugSet.isEmpty()) {
        sb.append(" for ");
        sb.append(drugNames);
      }
      // One NAME field is added per source, so an annotation with no sources gets no name.
      addKeyword(doc, NAME, sb.toString(), 10, true);
    }

    addToDocument(doc, CONTENT, dataAnn.getText());
    // Get the drugs etc
    addRelatedAccessionIdentifiers(doc, dataAnn.getTargets());

    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index
   *
   * @param clinAnn the ClinicalAnnotation
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull ClinicalAnnotation clinAnn) throws PgkbException {
    Document doc = new Document();

    // The accession id is the location fingerprint, so clinical annotations at the same location
    // share it.
    addToDocument(doc, ACCESSION_ID, clinAnn.getLocation().getFingerprint());
    addToDocument(doc, OBJECT_TYPE, ObjectType.CLINICAL_ANNOTATION.getShortName());
    addFlag(doc, SearchFlag.CLINICAL_ANNOTATIONS);
    addKeyword(doc, NAME, "Clinical Annotation for " + clinAnn.getLocation().getFingerprint(), 10f, true);

    for (AllelePhenotype all : clinAnn.getAllelePhenotypes()) {
      addToDocument(doc, CONTENT, all.getPhenotype());
    }

    addRelatedAccessionIdentifiers(doc, clinAnn.getRelatedDiseases());
    addRelatedAccessionIdentifiers(doc, clinAnn.getRelatedDrugs());
    addRelatedAccessionIdentifiers(doc, clinAnn.getRelatedGenes());

    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with
   * {@link GeneticTest} setting match against searches for that genetic test.
   *
   * @param test the Genetic Test to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull GeneticTest test) throws PgkbException {
    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, Long.toString(test.getId()));
    addToDocument(doc, OBJECT_TYPE, ObjectType.GENETIC_TEST.getShortName());

    addKeyword(doc, NAME, test.getName(), 10, true);

    addFlag(doc, SearchFlag.GENETIC_TESTS);

    // A set, so a gene shared by several links is added once. Drugs are added per link and may
    // repeat.
    Set<AccessionIdentifier> genes = Sets.newHashSet();
    for (GeneticTestLink link : test.getLinks()) {
      addRelatedAccessionIdentifiers(doc, link.getRelatedDrugs());
      genes.add(link.getGene());
      addToDocument(doc, CONTENT, link.getVariantsAssayedText());
    }
    addRelatedAccessionIdentifiers(doc, genes);

    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with
   * {@link Gene} setting match against searches for that gene.
   *
   * @param gene the Gene to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull Gene gene) throws PgkbException {
    Document doc = getDocument(gene);

    addAlternateNames(doc, ObjectType.GENE, gene.getAccessionId());

    addDataAnnotations(doc, gene);

    // Gene boost is 10 as a base, plus 0, 4 or 12 from variants, plus 10 for VIP, so it ranges
    // from 10 to 32.
    float docBoost = 10;

    addToDocument(doc, CONTENT, gene.getProducts());
    addToDocument(doc, CONTENT, gene.getOmimPhenotypes());

    if (isConnectedToPathway(gene)) {
      addFlag(doc, SearchFlag.PATHWAYS);
    }

    // A failure here is logged and the document is still returned, just without the
    // connection-derived related entries.
    try {
      addConnections(doc, gene);
    } catch (PgkbException ex) {
      sf_logger.error("Could not load relationship reports", ex);
    }

    Chromosome chr = gene.getChromosome();
    if (chr != null) {
      // The chromosome is kept out of content.
      addKeyword(doc, CHROMOSOME, chr.getName(), false);
      // Positions are zero-padded to at least nine digits, e.g. 12345 becomes "000012345", so
      // string order matches numeric order. A position of 1,000,000,000 or more gets extra digits
      // and falls out of that order.
      addKeyword(doc, GP_START_POSITION, sf_positionFormatter.format(gene.getGpStartPosition()));
      addKeyword(doc, GP_STOP_POSITION, sf_positionFormatter.format(gene.getGpStopPosition()));

      docBoost += handleVariants(doc, gene);
    }

    if (hasGeneticTests(gene)) {
      addFlag(doc, SearchFlag.GENETIC_TESTS);
      addKeyword(doc, HAS_GENE_TEST, HAS_GENE_TEST, false);
    }

    List rez = m_sessionH3.createQuery("select 1 from DbHaplotype h where h.gene.accessionId=?")
        .setParameter(0, gene.getAccessionId())
        .list();
    if (!rez.isEmpty()) {
      if (rez.size() > 0) {
        addFlag(doc, SearchFlag.HAPLOTYPES);
        addKeyword(doc, HAS_HAPLOTYPES, HAS_HAPLOTYPES, false);
      }
    }

    // Only tested for being above 0; the count does not feed into the boost.
    int vipPower = getVipPower(gene);
    if (vipPower > 0) {
      addFlag(doc, SearchFlag.VIP);
      addText(doc, IS_VIP, IS_VIP, false);
      docBoost += 10;
    }

    doc.setBoost(docBoost);
    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with
   * {@link Drug} setting match against searches for that drug.
   *
   * @param drug the Drug to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull Drug drug) throws PgkbException {
    Document doc = getDocument(drug);
    addAlternateNames(doc, ObjectType.DRUG, drug.getAccessionId());

    // Drug boost is 10 as a base, plus 0, 4 or 12 from variants, plus 2 for genetic tests, plus 3
    // for classifications, so at most 27.
    float docBoost = 10;
    addKeyword(doc, DRUG_TYPE, drug.getType().getShortName());

    if (isConnectedToPathway(drug)) {
      addFlag(doc, SearchFlag.PATHWAYS);
    }

    addDataAnnotations(doc, drug);

    try {
      addConnections(doc, drug);
    } catch (PgkbException ex) {
      sf_logger.error("Could not load relationship reports", ex);
    }

    docBoost += handleVariants(doc, drug);

    if (hasGeneticTests(drug)) {
      addFlag(doc, SearchFlag.GENETIC_TESTS);
      addKeyword(doc, HAS_GENE_TEST, HAS_GENE_TEST, false);
      docBoost += 2;
    }
    if (drug.getType() == DrugType.CLASSIFICATION) {
      docBoost += 3;
    }

    doc.setBoost(docBoost);
    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with DISEASE
   * setting match against searches for that disease.
   *
   * @param disease the Disease to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull Disease disease) throws PgkbException {
    Document doc = getDocument(disease);
    addAlternateNames(doc, ObjectType.DISEASE, disease.getAccessionId());

    // Disease boost ranges from 10 to 22: the base plus 0, 4 or 12 from variants.
    float docBoost = 10;

    if (isConnectedToPathway(disease)) {
      addFlag(doc, SearchFlag.PATHWAYS);
    }

    try {
      addConnections(doc, disease);
    } catch (PgkbException ex) {
      sf_logger.error("Error looking up connections for " + disease.getAccessionId(), ex);
    }

    docBoost += handleVariants(doc, disease);

    doc.setBoost(docBoost);
    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with
   * {@link Pathway} setting match against searches for that pathway.
   *
   * @param pathway the Pathway to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull Pathway pathway) {
    Document doc = getDocument(pathway);

    addRelatedAccessionIdentifiers(doc, pathway.getGenes());
    addRelatedAccessionIdentifiers(doc, pathway.getDrugs());
    addRelatedAccessionIdentifiers(doc, pathway.getDiseases());

    addPharmacogeneticKnowledgeCategories(doc, pathway.getKnowledgeCategories());

    if (pathway.isExternal()) {
      addKeyword(doc, EXTERNAL_LINK, pathway.getPath());
      // setBoost replaces rather than accumulates: external pathways get 1, internal ones 5.
      doc.setBoost(1);
    } else {
      doc.setBoost(5);
    }

    //add needs approval flag
    if (m_liveSession != null) {
      boolean needsApproval = AccessionObjectUtils.objectNeedsSynching(m_liveSession, m_previewSession, pathway.getAccessionId());
      if (needsApproval) {
        addFlag(doc, SearchFlag.NEEDS_APPROVAL);
        addKeyword(doc, NEEDS_APPROVAL, Boolean.toString(needsApproval));
      }

      // A pathway with no submission records counts as needing GPML. One record with a non-XML
      // submit event is enough to clear it.
      boolean needsGpml = true;
      for (Submission sub : pathway.getSubmissionRecords()) {
        if (SubmissionUtils.getLastNonXmlSubmitEvent(sub.getHistory()) != null) {
          needsGpml = false;
          break;
        }
      }
      if (needsGpml) {
        addFlag(doc, SearchFlag.NEEDS_GPML);
        addKeyword(doc, NEEDS_GPML, Boolean.toString(needsGpml));
      }
    }

    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with DATASET
   * setting match against searches for that dataset.
   *
   * @param dataset the Dataset to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull Dataset dataset) {
    Document doc = getDocument(dataset);

    addRelatedAccessionIdentifiers(doc, dataset.getRelatedGenes());
    addRelatedAccessionIdentifiers(doc, dataset.getRelatedDrugs());
    addRelatedAccessionIdentifiers(doc, dataset.getRelatedDiseases());
    addToDocument(doc, CONTENT, dataset.getDescription());

    return doc;
  }

  /**
   * This method makes a {@link Document} object to insert into the Lucene index so that documents with LITERATURE
   * setting match against searches for that literature.
   *
   * @param lit the Literature to index
   * @return a fully constructed {@link Document}
   */
  @Nonnull
  public Document create(@Nonnull Literature lit) {
    Document doc = new Document();

    addToDocument(doc, ACCESSION_ID, Long.toString(lit.getId()));
    addType(doc, ObjectType.LITERATURE);
    addKeyword(doc, LIT_ID, lit.getResourceId());
    addKeyword(doc, LIT_TYPE, lit.getType().getShortName());
    if (lit.getType() == LiteratureType.ARTICLE) {
      addKeyword(doc, PMID, lit.getResourceId());
    }
    addText(doc, NAME, lit.getTitle());

    if (lit.getAuthors() != null && lit.getAuthors().size() > 0) {
      // Author_count plus numbered Author_0, Author_1, … fields keep the author order. Three
      // authors give Author_count "3" and Author_0 to Author_2. Each author also goes unstored
      // into AUTHOR, and both calls add it to content.
      addText(doc, "Author_count", Integer.toString(lit.getAuthors().size()), false);
      int x = 0;
      for (String person : lit.getAuthors()) {
        addUnstoredText(doc, AUTHOR, person);
        addText(doc, "Author_" + (x++), person);
      }
    }
    addText(doc, YEAR, Integer.toString(lit.getYear()));
    addText(doc, JOURNAL, lit.getJournal());

    addKeywords(doc, GRANT_ID, lit.getGrantIds());

    // 0.1 places literature far below the base boost of 10 used for genes, drugs and diseases.
    doc.setBoost(0.1f);

    List rez = m_sessionH3.createQuery("from DbLiteratureAnnotation lit where lit.literatureId=?")
        .setParameter(0, lit.getId())
        .list();
    if (!rez.isEmpty()) {
      if (rez.size() > 0) {
        // Only the first literature annotation returned is used; the query sets no order.
        LiteratureAnnotation litAnn = (LiteratureAnnotation) rez.get(0);
        addKeyword(doc, LITANN_ID, Long.toString(litAnn.getId()), 10);
        if (litAnn.getRelatedObjects() != null && !litAnn.getRelatedObjects().isEmpty()) {
          addRelatedAccessionIdentifiers(doc, litAnn.getRelatedObjects());
        }
      }
    }

    return doc;
  }

  @Nullable
  public Document create(@Nonnull Submission submission) {
    // Deleted submissions yield null, which callers must skip.
    if (submission.getStatus() == SubmissionStatus.DELETED) {
      return null;
    }

    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, submission.getSubmissionId());
    addType(doc, ObjectType.SUBMISSION);

    if (submission.getTitle() != null) {
      addKeyword(doc, NAME, submission.getTitle(), false);
    }
    else {
      addKeyword(doc, NAME, "Submission "+submission.getSubmissionId()
          , false);
    }
    addKeyword(doc, SUBMISSION_TYPE, submission.getType().getDisplayName());

    for (Project project : submission.getProjects()) {
      addText(doc, AUTHOR, project.getNickname());
      addUnstoredText(doc, AUTHOR, project.getName());
    }

    return doc;
  }

  @Nullable
  public Document create(@Nonnull User user) {
    // test users are not indexed
    if (user.getUserId().endsWith("-TestUser") && user.getName().equals("Test User")) {
      return null;
    }

    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, user.getUserId());
    addType(doc, ObjectType.USER);

    addText(doc, NAME, user.getName(), false);
    addUnstoredText(doc, EMAIL, user.getEmail());

    return doc;
  }

  @Nonnull
  public Document create(@Nonnull Project project) {
    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, Long.toString(project.getId()));
    addType(doc, ObjectType.PROJECT);

    addKeyword(doc, SYMBOL, project.getNickname());
    addText(doc, NAME, project.getName(), false);

    return doc;
  }

  @Nonnull
  public Document create(@Nonnull OntologyTerm onterm) {
    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, onterm.getOntologyId());
    addType(doc, ObjectType.ONTOLOGY_TERM);
    addToDocument(doc, ONTOLOGY_ID, onterm.getOntologyId());
    addToDocument(doc, ONTOLOGY_TERM, onterm.getTerm());
    addToDocument(doc, ONTOLOGY_RESOURCE, onterm.getResource().getShortName());
    addUnstoredKeywords(doc, ONTOLOGY_CHILDREN, onterm.getChildren(), false);

    return doc;
  }

  @Nonnull
  public Document create(@Nonnull VariantResourceLinks vrl) throws PgkbException {
    Document doc = new Document();
    addToDocument(doc, ACCESSION_ID, Long.toString(vrl.getId()));
    addType(doc, ObjectType.GOLDEN_PATH_POSITION);

    // important for direct searches to have the following
    addKeyword(doc, NAME, vrl.getChromosomeName() + ":" + vrl.getGpPosition());
    addKeyword(doc, SYMBOL, vrl.getDbSnpId());
    addUnstoredKeyword(doc, DBSNP_ID, vrl.getDbSnpId());

    List rez = m_sessionH3.createQuery("select vp from DbVariantPhenotype vp join vp.positionDetails pd where pd.position.chromosomeName=? and pd.position.gpPosition=?")
        .setString(0, vrl.getChromosomeName())
        .setLong(1, vrl.getGpPosition())
        .list();
    if (!rez.isEmpty()) {
      addFlag(doc, SearchFlag.ANNOTATED);
      addText(doc, IS_ANNOTATED, IS_ANNOTATED, false);
      addKeyword(doc, HAS_VARIANTPHENOTYPE, HAS_VARIANTPHENOTYPE, false);
      for (Object obj : rez) {
        VariantPhenotype vp = (VariantPhenotype) obj;
        addToDocument(doc, CONTENT, vp.getPhenotype());
        addKeyword(doc, ALTERNATE_NAME, vp.getVariantName(), 3f, false);
        addRelatedAccessionIdentifiers(doc, vp.getRelatedDiseases());
        addRelatedAccessionIdentifiers(doc, vp.getRelatedDrugs());
        addCrossReferences(doc, vp.getEvidenceCrossReferences());
      }
    }

    Set<AccessionIdentifier> geneSet = Sets.newHashSet();
    if (vrl.getGeneIds() != null) {
      // Ids are split on ";" and trimmed. An id with no row gives null from get, and
      // is not added to the set.
      for (String geneId : Splitter.on(";").trimResults().split(vrl.getGeneIds())) {
        AccessionIdentifier gene = (AccessionIdentifier) m_sessionH3.get(DbAccessionIdentifier.class, geneId);
        if (gene != null) {
          geneSet.add(gene);
        }
      }
    }
    addRelatedAccessionIdentifiers(doc, geneSet);

    if (vrl.getChromosomeName() != null) {
      addKeyword(doc, CHROMOSOME, vrl.getChromosomeName());
    }

    if (vrl.getGpPosition() > 0) {
      // Unlike gene positions, this one is not zero-padded, so it matches only the exact digits.
      addKeyword(doc, GP_POSITION, Long.toString(vrl.getGpPosition()));
    }

    rez = m_sessionH3.createQuery("select 1 from DbHaplotype h join h.alleles ha where ha.location.rsId=?")
        .setParameter(0, vrl.getDbSnpId())
        .list();
    if (!rez.isEmpty()) {
      if (rez.size() > 0) {
        addFlag(doc, SearchFlag.HAPLOTYPES);
        addKeyword(doc, HAS_HAPLOTYPES, HAS_HAPLOTYPES, false);
      }
    }

    rez = m_sessionH3.createQuery("select 1 from DbBasicVariantAnnotation bva where bva.location.rsId=?")
      .setParameter(0, vrl.getDbSnpId())
      .list();
    if (!rez.isEmpty()) {
      if (rez.size() > 0) {
        addFlag(doc, SearchFlag.ANNOTATED);
        addKeyword(doc, IS_ANNOTATED, IS_ANNOTATED, false);
        addKeyword(doc, HAS_VARIANTPHENOTYPE, HAS_VARIANTPHENOTYPE, false);
      }
    }

    rez = m_sessionH3.createQuery("select 1 from DbClinicalAnnotation ca where ca.location.rsId=?")
        .setParameter(0, vrl.getDbSnpId())
        .list();
    if (!rez.isEmpty()) {
      if (rez.size() > 0) {
        addFlag(doc, SearchFlag.CLINICAL_ANNOTATIONS);
        addKeyword(doc, HAS_CLINANN, HAS_CLINANN, false);
      }
    }

    rez = m_sessionH3.createQuery("select 1 from DbVipVariantAnnotation va where va.location.rsId=?")
        .setParameter(0, vrl.getDbSnpId())
        .list();
    if (!rez.isEmpty()) {
      if (rez.size() > 0) {
        // VIP variant annotations set only the VIP and ANNOTATED flags, with no keyword field.
        addFlag(doc, SearchFlag.VIP);
        addFlag(doc, SearchFlag.ANNOTATED);
      }
    }

    doc.setBoost(10);

    return doc;
  }

  @Nonnull
  public Document create(@Nonnull Haplotype haplotype) throws PgkbException {
    Document doc = new Document();

    addToDocument(doc, ACCESSION_ID, haplotype.getAccessionId());
    addType(doc, ObjectType.HAPLOTYPE);

    addKeyword(doc, SYMBOL, haplotype.getSymbol());

    if (haplotype.getGene() != null) {
      // Symbol and name are joined with no separator, e.g. "ABC" and "*2" give "ABC*2".
      addKeyword(doc, NAME, haplotype.getGene().getSymbol() + haplotype.getName());

      addRelatedAccessionIdentifier(doc, haplotype.getGene());
    } else {
      addKeyword(doc, NAME, haplotype.getName());
    }

    for (HaplotypeAllele allele : haplotype.getAlleles()) {
      if (allele.getLocation() != null) {
        if (allele.getLocation().getRsId() != null) {
          addUnstoredKeyword(doc, DBSNP_ID, allele.getLocation().getRsId());
        }
        if (allele.getLocation().getGenes() != null && !allele.getLocation().getGenes().isEmpty()) {
          for (AccessionIdentifier gene : allele.getLocation().getGenes()) {
            addToDocument(doc, CONTENT, gene.getSymbol());
          }
        }
      }
    }

    List rez = m_sessionH3.createQuery("select 1 from DbVipHaplotypeAnnotation vha join vha.haplotypes h where h.accessionId=?")
        .setParameter(0, haplotype.getAccessionId())
        .list();
    if (rez.size() > 0) {
      addFlag(doc, SearchFlag.VIP);
      addFlag(doc, SearchFlag.ANNOTATED);
    }

    return doc;
  }

  // add helpful methods

  /**
   * Counts the VIP-relevant annotations of a gene or drug.
   *
   * @param accId what you are concerned about
   * @return the number of VIP-relevant annotations for genes and drugs, 0 for any other type
   */
  private int getVipPower(@Nonnull AccessionIdentifier accId) {
    switch (accId.getObjectType()) {
      case GENE: {
        // Gene: VIP annotations
        Long rezGene = (Long) m_sessionH3.createQuery("select count(ann.id) from DbVipAnnotation ann where ann.gene" +
                ".accessionId = ?")
            .setString(0, accId.getAccessionId())
            .uniqueResult();
        // A count query always returns one row, so uniqueResult() has a value.
        return rezGene.intValue();
      }
      case DRUG: {
        // Drug: Dosing Guidelines; Drug Labels; level 1 Clin. Anns
        Long rez = (Long) m_sessionH3.createQuery("select count(ann.id) from DbDataAnnotation ann join ann.targets t " +
            "where t.accessionId = ? and ann.type in (?, ?)")
            .setString(0, accId.getAccessionId())
            .setParameter(1, DataAnnotationType.DOSING_GUIDELINE)
            .setParameter(2, DataAnnotationType.DRUG_LABEL)
            .uniqueResult();
        // Level-1 clinical annotations add at most 1 however many exist. For example, 2 labels, 1
        // guideline and 5 level-1 annotations give 4.
        Iterator it = m_sessionH3.createQuery("select 1 from DbClinicalAnnotation ann join ann.relatedDrugs d " +
            "where d.accessionId = ? and ann.levelOfEvidence.term like '1%'")
            .setString(0, accId.getAccessionId())
            .iterate();
        if (it.hasNext()) {
          rez++;
        }
        Hibernate.close(it);
        return rez.intValue();
      }
    }
    // Types other than gene and drug get 0 without a query.
    return 0;
  }

  /**
   * Is this object connected to a pathway?
   *
   * @param accId this object to check for connection
   * @return if the argument is connected to a pathway
   */
  public boolean isConnectedToPathway(@Nonnull AccessionIdentifier accId) {
    boolean isConnected = false;
    try {
      Multimap related = ConnectionUtil.findRelatedOfType(m_sessionH3, accId.getAccessionId(), ObjectType.PATHWAY);
      isConnected = related.size() > 0;
    } catch (Exception ex) {
      sf_logger.error("Error checking for pathways", ex);
    }
    return isConnected;
  }

  /**
   * Is there a Genetic Test to check this for you?
   *
   * @param accId the object to check
   * @return if related Genetic Tests exist
   */
  public boolean hasGeneticTests(@Nonnull AccessionIdentifier accId) {
    String query;
    switch (accId.getObjectType()) {
      case DRUG: {
        query = "select 1 from DbGeneticTest gt join gt.links gtl join gtl.relatedDrugs drug where drug.accessionId=?";
        break;
      }
      case GENE: {
        query = "select 1 from DbGeneticTest gt join gt.links gtl where gtl.gene.accessionId=?";
        break;
      }
      default: {
        // Types other than drug and gene get false without a query.
        return false;
      }
    }
    List rez = m_sessionH3.createQuery(query).setString(0, accId.getAccessionId()).list();
    return rez.size() > 0;
  }

  /**
   * Add the connected objects to the Lucene Document.
   *
   * @param doc     the Lucene document under edit
   * @param accId   the object being indexed
   * @throws PgkbException if there is a problem with persistence
   */
  protected void addConnections(@Nonnull Document doc, @Nonnull AccessionIdentifier accId) throws PgkbException {
    // all connections
    SortedSet<AccessionIdentifier> connectedIds = ConnectionUtil.findRelatedAccIds(m_sessionH3, accId);
    for (AccessionIdentifier cId : connectedIds) {
      // Each connected object runs its own alternate-name queries.
      addRelatedAccessionIdentifier(doc, cId);
    }
  }

  /**
   * simple wrapper class for fields
   */
  @SuppressWarnings("ConstantConditions")
  private static class FieldWrapper {
    String fieldName;
    Field.Index fieldIndex;
    Field.Store fieldStore;
    Field.TermVector vector;
    boolean omitNorms;
    boolean omitTermFreqAndPositions;
    /**
     * Boxed, but initializeField always sets it from a primitive.
     */
    Boolean lowercase;

    /**
     * convenience method
     * @param value the value of the field
     * @return a field object built from this definition
     */
    Field buildField(String value) {
      if (lowercase) {
        // Uses the default locale's lowercasing.
        value = value.toLowerCase();
      }
      Field field = new Field(fieldName, value, fieldStore, fieldIndex, vector);
      field.setOmitNorms(omitNorms);
      field.setOmitTermFreqAndPositions(omitTermFreqAndPositions);
      return field;
    }
  }
}
