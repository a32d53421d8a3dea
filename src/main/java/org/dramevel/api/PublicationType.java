package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Contains the types of a publication.
 */
public enum PublicationType implements ExtendedEnum {

  /**
   * UNKNOWN takes id 0, and the rest run 1 to 12 without gaps. lookupByName matches short names,
   * so "commentary/opinion" must be passed with its slash.
   */
  UNKNOWN	(0,"unknown", "Unknown"),
  REVIEW(1, "review", "Review article"),
  CASE_REPORT(2, "caseReport", "Case report"),
  EXPERIMENT(3, "experiment", "Primary experiment paper"),
  METHODOLOGY(4, "methodology", "Methodology paper"),
  ELSI(5, "elsi", "Ethical, legal and social issues"),
  MEETING_ABSTRACT(6, "meetingAbstract", "Meeting abstract"),
  HUMAN_STUDY(7, "humanStudy", "Human Study"),
  CLINICAL_TRIAL(8, "clinicalTrial", "Clinical Trial"),
  FAMILY_STUDY(9, "familyStudy", "Family Study"),
  META_ANALYSIS(10, "metaAnalysis", "Meta-Analysis"),
  GENOME_WIDE_ASSOCIATION_STUDY(11, "genomeWideAssociationStudy", "Genome-Wide Association Study"),
  COMMENTARY_OPINION(12, "commentary/opinion", "Commentary/Opinion");

  /**
   * This field must keep no initializer. It would run after all constant constructors and replace
   * the filled helper with an empty one.
   */
  private static ExtendedEnumHelper<PublicationType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  /**
   * Constructor used by the Java VM to create each enumerated object. <p/>
   * The Java VM calls this constructor. Invoke the init() method here to place
   * the newly-created instance in the appropriate hash tables associated with
   * the enumerations.
   * @param id the unique ID for this enum constant
   * @param shortName the short name or code for this enum constant
   * @param displayName the name as displayed to the user or <code>null</code>
   * to use <code>shortName</code> as the display name
   */
  PublicationType(int id, String shortName, String displayName)
  {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    // Registration goes through an instance method because an enum constructor may not refer
    // directly to a non-constant static field.
    init();
  }

  /**
   * Initializes the enumerated object by placing it in the various hash tables
   * that locate the enumerations by short name, display name, or numeric ID
   * value.
   */
  private synchronized void init() {

    // This is null only while the first constant is being built.
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<PublicationType>();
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

    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  //---------------------------------- PublicationType content
  /**
   * Returns the {@link PublicationType} associated with an ID value.
   * @param id the publication type ID
   * @return the {@link PublicationType} associated with the publication type named by
   * <code>id</code> or <code>null</code> if there is no such publication type
   */
  public static PublicationType lookupById(int id) {
    // This returns null for ids outside 0 to 12; it never falls back to UNKNOWN.
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Returns the {@link PublicationType} associated with a short name.
   * @param text the publication type name to look up (not case-sensitive)
   * @return the {@link PublicationType} associated with the publication type named by
   * <code>text</code> or <code>null</code> if there is no such publication type
   */
  public static PublicationType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns an unmodifiable collection containing all publication types in this class.
   * The collection is sorted by ID value.
   */
  public static Collection<PublicationType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns an unmodifiable collection containing all publication types in this class.
   * The collection is sorted by publication type name.
   */
  public static Collection<PublicationType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * @return the display name
   */
  @Override
  public final String toString() {
    // Enum.valueOf cannot parse this result. Use lookupByName with the short name, or name().
    return getDisplayName();
  }

}
