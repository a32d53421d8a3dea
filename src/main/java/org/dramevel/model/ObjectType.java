/*
 * Defines the fixed set of object kinds, each with a numeric id, a short name, a display name, a
 * top-level flag and optionally the interface and implementing class that represent it. Each
 * constant registers itself in one shared ExtendedEnumHelper as it is constructed. The static
 * lookup and listing methods all delegate to that helper, so constants are found by id or
 * registered name rather than by Java constant name. The camel-case name is derived from the short
 * name in each constructor. The accession flag is derived from the implementing class whenever
 * setClasses runs.
 */
package org.dramevel.model;

import java.util.Collection;

import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Enumeration of object types in the system.
 *
 */
public enum ObjectType implements ExtendedEnum {

  /**
   * Ids are not contiguous and do not follow declaration order: USER_ROLE (-4) is declared after
   * DRUG_LABEL (1011), and LITERATURE (1100) comes before VARIANT_ANNOTATION (1013), so ordinal()
   * cannot stand in for getId().
   */
  GENE(1, "Gene", "Gene", true),
  REFERENCE_SEQUENCE(2, "ReferenceSequence", "Reference Sequence", true),
  SAMPLE_SET(3, "SampleSet", "Sample Set", true),
  FEATURE_SET(4, "FeatureSet", "Feature Set", false),
  FEATURE(5, "Feature", "Feature", false),
  DISEASE(7, "Disease", "Disease", true),
  SUBJECT(8, "Subject", "Subject", true),
  VARIANT(11, "Variant", "Variant", false),
  HAPLOTYPE(16, "Haplotype", "Haplotype", false),
  DRUG(17, "Drug", "Drug", true),
  LITERATURE_ANNOTATION(19, "LiteratureAnnotation", "Literature Annotation", true),
  CHROMOSOME(31, "Chromosome", "Chromosome", true),
  GENE_STRUCTURE(36, "GeneStructure", "Gene Structure", true),
  STUDY_GROUP(37, "StudyGroup", "Study Group", true),
  SAMPLE(38, "Sample", "Sample", true),
  SPLICE_SET(39, "SpliceSet", "Splice Set", true),
  PATHWAY(43, "Pathway", "Pathway", true),
  DATASET(55, "Dataset", "Dataset", true),
  VARIANT_PHENOTYPE(56, "VariantPhenotype", "VariantPhenotype", true),

  INTERACTION(70, "Interaction", "Interaction", true),
  CONVERSION(71, "Conversion", "Conversion", true),
  CONTROL(72, "Control", "Control", true),
  BLACK_BOX_EVENT(73, "BlackBoxEvent", "BlackBoxEvent", true),
  ENTITY(74, "Entity", "Entity", true),
  COMPLEX_ENTITY(75, "ComplexEntity", "ComplexEntity", true),

  /**
   * The negative ids mark the user, project, submission, event and role types, and every one of
   * them is flagged as not top-level.
   */
  USER(-3, "User", "User", false),
  PROJECT(-2, "Project", "Project", false), 
  SUBMISSION(-1, "Submission", "Submission", false), 
  // the events of a submission's history, which EditEventAction loads by objCls "SubmissionEvent"
  SUBMISSION_EVENT(-5, "SubmissionEvent", "Submission Event", SubmissionEvent.class, DbSubmissionEvent.class, false),

  CYTOGENETIC_BAND(1001, "CytogeneticBand", "Cytogenetic Band", false),
  GOLDEN_PATH_POSITION(1003, "GoldenPathPosition", "Golden Path Position", false),
  ONTOLOGY_TERM(1004, "OntologyTerm", "Ontology Term", false),
  VARIANT_RESOURCE_LINKS(1005, "VariantResourceLinks", "Variant Resource Links", false),
  ANNOTATION(1006, "Annotation", "Annotation", false),
  VARIANT_LOCATION(1007, "VariantLocation", "Variant Location", false),
  CLINICAL_ANNOTATION(1008, "ClinicalAnnotation", "Clinical Annotation", false),
  GENETIC_TEST(1009, "GeneticTest", "Genetic Test", false),
  DOSING_GUIDELINE(1010, "DosingGuideline", "Dosing Guideline", false),
  DRUG_LABEL(1011, "DrugLabel", "Drug Label", false),
  USER_ROLE(-4, "UserRole", "UserRole", false),
  LITERATURE(1100, "Literature", "Literature", Literature.class, Literature.class, true),
  VARIANT_ANNOTATION(1013, "VariantAnnotation", "Variant Annotation", false),
  VIP(1014, "VIP", "VIP Annotation", false),

  ;

  // statics
  private static ExtendedEnumHelper<ObjectType> s_extendedEnumHelper;


  // non-statics
  private int m_id;
  private String m_camelCaseName;
  private String m_shortName;
  private String m_displayName;
  private Class m_interface;
  private Class m_implClass;
  private boolean m_isAccessionObject;
  private boolean m_isTopLevelObject;

  /**
   * Constructor for types with no mapped classes: m_interface and m_implClass stay null and
   * m_isAccessionObject stays false unless setClasses is called later. shortName must be
   * non-empty, because substring(0, 1) needs at least one character; "ReferenceSequence" becomes
   * "referenceSequence".
   */
  ObjectType(int id, String shortName, String displayName, boolean isTopLevel) {
    m_id = id;
    m_shortName = shortName;
    m_camelCaseName = shortName.substring(0, 1).toLowerCase() + shortName.substring(1);
    m_displayName = displayName;
    m_isTopLevelObject = isTopLevel;
    init();
  }

  ObjectType(int id, String shortName, String displayName, Class interfaceClass, Class implClass,
      boolean isTopLevel) {
    m_id = id;
    m_shortName = shortName;
    m_camelCaseName = shortName.substring(0, 1).toLowerCase() + shortName.substring(1);
    m_displayName = displayName;
    m_isTopLevelObject = isTopLevel;
    init();
    // setClasses runs after init, so the accession flag is derived from implClass; for LITERATURE
    // both classes are Literature.
    setClasses(interfaceClass, implClass);
  }

  /**
   * called to populate the enum
   */ 
  private synchronized void init() {
    // Enum constants are constructed before the enum's static initializers run, so the first
    // constant creates the helper here. The static field has no initializer, which matters: an
    // initializer would run after every constant had registered and would replace the populated
    // helper.
    if (s_extendedEnumHelper == null) {

      s_extendedEnumHelper = new ExtendedEnumHelper<ObjectType>();
    }
    // Both constructors pass through here, so every constant registers its id, short name and
    // display name once, in declaration order.
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  @Override
  public int getId() {
    return m_id;
  }

  public String getCamelCaseName() {
    return m_camelCaseName;
  }

  @Override
  public String getShortName() {
    return m_shortName;
  }

  @Override
  public String getDisplayName() {
    // Falls back to the short name when no display name was given.
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  public Class getInterface() {
    return m_interface;
  }

  public Class getImplementingClass() {
    return m_implClass;
  }

  public void setClasses(Class interfaceClass, Class implClass) {
    m_interface = interfaceClass;
    m_implClass = implClass;
    // A type is an accession object only when it has an implementing class assignable to
    // AccessionObject; a null implClass always gives false.
    m_isAccessionObject = implClass != null && AccessionObject.class.isAssignableFrom(implClass);
  }

  public boolean isAccessionObject() {
    return m_isAccessionObject;
  }

  /**
   * Returns true if this ObjectType is a top-level object.
   */
  public boolean isTopLevelObject() {
    return m_isTopLevelObject;
  }

  //
  // statics
  //
  /*
   * look-up Methods
   */
  public static ObjectType lookupById(int id) {
    // Delegates to the helper filled by init, keyed by the numeric id, not by the ordinal.
    return s_extendedEnumHelper.lookupById(id);
  }

  public static ObjectType lookupByName(String text) {
    // The names registered with the helper in init are the short and display names, not Java
    // constant names such as REFERENCE_SEQUENCE.
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<ObjectType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<ObjectType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    // Because toString is final and returns the display name, concatenation and logging show
    // "Reference Sequence" rather than REFERENCE_SEQUENCE; use name() to get the constant name.
    return getDisplayName();
  }
}
