package org.dramevel.dictionary.disease.db;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * SNOMED CT (RF1) description type. Mapped by ordinal, so the declaration order must follow the RF1
 * codes, which are also the ids.
 */
public enum DescriptionType implements ExtendedEnum {
  UNSPECIFIED(0, "Unspecified", "Unspecified"),
  PREFERRED(1, "Preferred", "Preferred"),
  SYNONYM(2, "Synonym", "Synonym"),
  FULLYSPECIFIEDNAME(3, "FullySpecifiedName", "Fully Specified Name");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<DescriptionType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  DescriptionType(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    init();
  }

  /**
   * An enum constructor may not refer to the static helper directly, so each constant registers
   * itself here; the first call creates the helper.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  @Override
  public int getId() {
    return m_id;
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

  /**
   * Looks up a DescriptionType by its id.
   *
   * @return the matching DescriptionType, or null if there is none
   */
  public static DescriptionType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a DescriptionType by its short name or display name.
   *
   * @return the matching DescriptionType, or null if there is none
   */
  public static DescriptionType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all DescriptionType constants sorted by id.
   */
  public static Collection<DescriptionType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all DescriptionType constants sorted by display name.
   */
  public static Collection<DescriptionType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Returns the display name; use name() for the constant name.
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }
}
