package org.dramevel.api.annotation;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Group of a {@link Vocabulary} term. The code names no group, so the type has no constants.
 */
public enum VocabularyType implements ExtendedEnum {
  ;

  /**
   * Must stay without an initializer: static initializers run after the constants are built, so
   * one would replace the helper they filled.
   */
  private static ExtendedEnumHelper<VocabularyType> s_extendedEnumHelper;

  static {
    // The type has no constants, so no constructor created the helper; an empty one makes the
    // lookups answer null and the lists empty instead of throwing.
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<VocabularyType>();
    }
  }

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  VocabularyType(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;

    init();
  }

  /**
   * Enum constructors may not read static fields directly, so each constant registers itself here;
   * the first call creates the helper.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<VocabularyType>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  /**
   * Gets the id that is stored for this constant.
   */
  @Override
  public int getId() {
    return m_id;
  }

  /**
   * Gets the short name.
   */
  @Override
  public String getShortName() {
    return m_shortName;
  }

  /**
   * Gets the display name, falling back to the short name when no display name is given.
   */
  @Override
  public String getDisplayName() {
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  /**
   * Gets the constant with the given id, or null if there is none.
   */
  public static VocabularyType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Gets the constant whose short name or display name is the given text, or null if there is
   * none.
   */
  public static VocabularyType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Gets all constants, sorted by id.
   */
  public static Collection<VocabularyType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Gets all constants, sorted by display name.
   */
  public static Collection<VocabularyType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Returns the display name.
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }
}
