package org.dramevel.dictionary.disease.db;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * SNOMED CT (RF1) characteristic type of a relationship. Mapped by ordinal, so the declaration
 * order must follow the RF1 codes, which are also the ids.
 */
public enum CharacteristicType implements ExtendedEnum {
  DEFINING(0, "Defining", "Defining"),
  QUALIFIER(1, "Qualifier", "Qualifier"),
  HISTORICAL(2, "Historical", "Historical"),
  ADDITIONAL(3, "Additional", "Additional");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<CharacteristicType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  CharacteristicType(int id, String shortName, String displayName) {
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
   * Looks up a CharacteristicType by its id.
   *
   * @return the matching CharacteristicType, or null if there is none
   */
  public static CharacteristicType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a CharacteristicType by its short name or display name.
   *
   * @return the matching CharacteristicType, or null if there is none
   */
  public static CharacteristicType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all CharacteristicType constants sorted by id.
   */
  public static Collection<CharacteristicType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all CharacteristicType constants sorted by display name.
   */
  public static Collection<CharacteristicType> getAllSortedByName() {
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
