package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Strand of a sequence. The short names are the strand values of NCBI Gene XML
 * (NcbiGeneXmlParser reads them with {@link #lookupByName}); the display names are the signs.
 */
public enum Strand implements ExtendedEnum {
  /**
   * No known orientation, e.g. a dbSNP mapping that is neither forward nor reverse.
   */
  UNKNOWN(0, "unknown", "Unknown"),
  PLUS(1, "plus", "+"),
  MINUS(2, "minus", "-");

  /**
   * Must stay without an initializer: static initializers run after the constants are built, so
   * one would replace the helper they filled.
   */
  private static ExtendedEnumHelper<Strand> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  Strand(int id, String shortName, String displayName) {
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
      s_extendedEnumHelper = new ExtendedEnumHelper<Strand>();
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
  public static Strand lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Gets the constant whose short name or display name is the given text, or null if there is
   * none.
   */
  public static Strand lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Gets all constants, sorted by id.
   */
  public static Collection<Strand> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Gets all constants, sorted by display name.
   */
  public static Collection<Strand> getAllSortedByName() {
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
