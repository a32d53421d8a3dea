package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Contains the organisms for which sequence data is stored in the database.
 *
 */
public enum OrganismClassification implements ExtendedEnum {

  /**
   * Several classifications share one OrganismType; ids 2 to 5 all map to MOUSE. The id is the
   * lookup key and must stay unique.
   */
  HOMO_SAPIENS(1, "h.sapiens", "Homo sapiens", OrganismType.HUMAN),
  MUS_MUSCULUS_CASTANEUS(2, "m.castaneus", "Mus musculus castaneus", OrganismType.MOUSE),
  MUS_MUSCULUS_DOMESTICUS(3, "m.domesticus", "Mus musculus domesticus", OrganismType.MOUSE),
  MUS_MUSCULUS_MOLOSSINUS(4, "m.molossinus", "Mus musculus molossinus", OrganismType.MOUSE),
  MUS_MUSCULUS_MUSCULUS(5, "m.musculus", "Mus musculus musculus", OrganismType.MOUSE),
  RATTUS_NORVEGICUS(6, "r.norvegicus", "Rattus norvegicus", OrganismType.RAT),
  RATTUS_RATTUS(7, "r.rattus", "Rattus rattus", OrganismType.RAT);


  /**
   * This field must keep no initializer. It would run after all constant constructors and replace
   * the filled helper with an empty one.
   */
  private static ExtendedEnumHelper<OrganismClassification> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;
  private OrganismType m_organismType;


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
  OrganismClassification(int id, String shortName, String displayName, OrganismType organismType) {

    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_organismType = organismType;

    // Registration goes through an instance method because an enum constructor may not refer
    // directly to a non-constant static field.
    init();
  }


  /**
   * This is never null for the constants shown.
   */
  public OrganismType getOrganismType() {
    return m_organismType;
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

    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }


  //---------------------------------- OrganismClassification content
  /**
   * Returns the {@link OrganismClassification} associated with an ID value.
   *
   * @param id the organism ID
   * @return the {@link OrganismClassification} associated with the organism named by
   * <code>id</code> or <code>null</code> if there is no such organism
   */
  public static OrganismClassification lookupById(int id) {
    // This returns null for any id outside 1 to 7.
    return s_extendedEnumHelper.lookupById(id);
  }


  /**
   * Returns the {@link OrganismClassification} associated with a short name.
   *
   * @param text the organism name to look up (not case-sensitive)
   * @return the {@link OrganismClassification} associated with the organism named by
   * <code>text</code> or <code>null</code> if there is no such organism
   */
  public static OrganismClassification lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }


  /**
   * Returns an unmodifiable collection containing all organisms in this class.
   * The collection is sorted by ID value.
   */
  public static Collection<OrganismClassification> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }


  /**
   * Returns an unmodifiable collection containing all organisms in this class.
   * The collection is sorted by organism name.
   */
  public static Collection<OrganismClassification> getAllSortedByName() {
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
