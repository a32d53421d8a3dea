package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Contains the resources by which ontologies are named.
 *
 */
public enum OntologyResource implements ExtendedEnum {

  /**
   * Each constant is registered under its id, short name and display name. The id is the lookup
   * key, so keep it unique. Lookups go by id, not by ordinal, so gaps in the numbering and
   * reordering constants leave every lookup unchanged.
   */
  PHENOTYPE(1, "Phenotype", "Phenotype Ontology", null, false, true),
  /**
   * Only the three constants with a base URL set appendIdToUrl to true. Each of those URLs ends in
   * a query parameter with no value yet, as GO's ends in "entry=".
   */
  GO(2, "GO", "Gene Ontolgy", "http://www.ebi.ac.uk/ego/QuickGO?mode=display&entry=", true, false),
  MESH(3, "MeSH", "MeSH", null, false, false),
  NCBI_TAXON(4, "ncbiTaxon", "NCBI Taxonomy", "http://www.ncbi.nlm.nih.gov/Taxonomy/Browser/wwwtax.cgi?mode=Info&id=", true, false),
  EC(5, "EC", "Enzyme Consortium", null, false, false),
  ATC(6, "ATC", "Anatomical Therapeutic Chemical Classification", "http://www.whocc.no/atc_ddd_index/?showdescription=yes&code=", true, false),
  CL(7, "CL", "Cell Type Ontology", null, false, false),
  DRAMEVEL(8, "DrameVel", "DrameVel Controlled Vocabulary", null, false, false),
  SNOMEDCT(9, "SnoMedCT", "SnoMed Clinical Terminology", null, false, false),
  UMLS(10, "UMLS", "Unified Medical Language System", null, false, false),
  DISEASE(11, "DOID", "Disease Ontology", null, false, false),
  PATHVISIO_STATE(12, "PvState", "PathVisio State Ontology", null, false, true),
  CLINICAL_RATING(13, "clinicalRating", "Clinical Ratings", null, false, true),
  CHEMICAL(14, "chemical", "Chemical", null, false, true),
  DRUG_NAME_BLACKLIST(15, "drugBlackList", "Drug Name Black List", null, false, true),
  BIOLOGICAL_INTERMEDIATE(16, "BiologicalIntermediate", "Biological Intermediate", null, false, true),

  ASSOCIATION_TYPE(21, "association", "Association Type", null, false, true),

  POLARITY(22, "polarity", "Polarity", null, false, true),

  VAR_ANN_PHENOTYPE_CONNECT_WORDS1(23, "connWords1", "Variant Annotation Phenotype Connecting words 1", null, false, true),
  PHENOTYPE_TYPE(24, "phenotypeCat", "Type of Phenotype", null, false, true),
  VAR_ANN_PHENOTYPE_CONNECT_WORDS2(25, "connWords2", "Variant Annotation Phenotype Connecting words 2", null, false, true),

  VAR_ANN_POPULATION(26, "populationTerm", "Variant Annotation Population", null, false, true),

  ASSOCIATION_SIGNIFICANCE(28, "significance", "Association Significance", null, false, true),

  VAR_ANN_DRUG_CONNECT_WORDS1(29, "drug_ConnWords1", "Variant Annotation Drug Connecting words 1", null, false, true),

  VAR_ANN_FA_CONNECT_WORDS1(32, "fa_ConnWords1", "Variant Annotation Functional Assay Connecting words 1", null, false, true),
  VAR_ANN_FA_CONNECT_WORDS2(33, "fa_ConnWords2", "Variant Annotation Functional Assay Connecting words 2", null, false, true),

  CELL_TYPE(34, "cellCat", "Cell Type", null, false, true),

  VAR_ANN_SECONDARY_CATEGORIES(35, "secondaryCat", "Variant Annotation Secondary Categories", null, false, true),

  VAR_ANN_DRUG_AND_OR(37, "drugsConnWord", "Drugs connecting word - And/Or", null, false, true),

  LEVEL_OF_EVIDENCE(38, "levelsOfEvidence", "Levels of Evidence", null, false, true);

  /**
   * This field must keep no initializer. Enum constants are built before static initializers run,
   * so an initializer would run after every constructor and replace the filled helper with an
   * empty one.
   */
  private static ExtendedEnumHelper<OntologyResource> s_extendedEnumHelper;


  private int m_id;
  private String m_shortName;
  private String m_displayName;
  private String m_baseUrl;
  private boolean m_appendIdToUrl;
  private boolean m_isEditable;


  /**
   * Constructor used by the Java VM to create each enumerated object.
   * <p>
   * The Java VM calls this constructor. Invoke the init() method here to place the
   * newly-created instance in the appropriate hash tables associated with the enumerations.
   *
   * @param id          the unique ID for this enum constant
   * @param shortName   the short name or code for this enum constant
   * @param displayName the name as displayed to the user or <code>null</code> to use
   *                    <code>shortName</code> as the display name
   */
  OntologyResource(int id, String shortName, String displayName, String baseUrl, boolean appendIdToUrl, boolean isEditable) {

    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_baseUrl = baseUrl;
    m_appendIdToUrl = appendIdToUrl;
    m_isEditable = isEditable;

    // Registration goes through an instance method because an enum constructor may not refer
    // directly to a non-constant static field.
    init();
  }


  /**
   * Initializes the enumerated object by placing it in the various hash tables that
   * locate the enumerations by short name, display name, or numeric ID value.
   */
  private synchronized void init() {

    // This is null only while the first constant is being built.
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }


  //---------------------------------- ExtendedEnum interface content
  /**
   * @see ExtendedEnum#getId()
   */
  @Override
  public int getId() {
    return m_id;
  }


  /**
   * @see ExtendedEnum#getShortName()
   */
  @Override
  public String getShortName() {
    return m_shortName;
  }


  /**
   * @see ExtendedEnum#getDisplayName()
   */
  @Override
  public String getDisplayName() {

    // Every constant here passes a display name, but the fallback keeps the result non-null if one
    // passes null.
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }


  //---------------------------------- OntologyResource content
  public String getBaseUrl() {
    return m_baseUrl;
  }


  public boolean isAppendIdToUrl() {
    return m_appendIdToUrl;
  }


  public boolean isEditable() {
    return m_isEditable;
  }


  /**
   * Returns the {@link OntologyResource} associated with an ID value.
   *
   * @param id the resource ID
   * @return the {@link OntologyResource} associated with the resource named by
   * <code>id</code> or <code>null</code> if there is no such resource
   */
  public static OntologyResource lookupById(int id) {
    // This returns null for ids with no constant, including the gaps such as 17 to 20 and 27.
    return s_extendedEnumHelper.lookupById(id);
  }


  /**
   * Returns the {@link OntologyResource} associated with a short name.
   *
   * @param text the resource name to look up (not case-sensitive)
   * @return the {@link OntologyResource} associated with the resource named by
   * <code>text</code> or <code>null</code> if there is no such resource
   */
  public static OntologyResource lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }


  /**
   * Returns an unmodifiable collection containing all resources in this class.
   * The collection is sorted by ID value.
   */
  public static Collection<OntologyResource> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }


  /**
   * Returns an unmodifiable collection containing all resources in this class.
   * The collection is sorted by resource name.
   */
  public static Collection<OntologyResource> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }


  /**
   * @return the display name
   */
  @Override
  public final String toString() {
    // Because toString gives the display name, Enum.valueOf cannot parse its result. Round-trip
    // through lookupByName with the short name, or through name().
    return getDisplayName();
  }
}
