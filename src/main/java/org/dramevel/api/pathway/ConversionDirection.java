package org.dramevel.api.pathway;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Direction of a {@link Conversion}, as the BioPAX level 3 conversion direction.
 */
public enum ConversionDirection implements ExtendedEnum {
  /**
   * Used when the source gives no direction or an unknown one (Level3Importer, DbConversion).
   */
  ANY(0, "any", "Any"),
  LEFT_TO_RIGHT(1, "leftToRight", "Left to Right"),
  RIGHT_TO_LEFT(2, "rightToLeft", "Right to Left"),
  REVERSIBLE(3, "reversible", "Reversible");

  /**
   * Must stay without an initializer: static initializers run after the constants are built, so
   * one would replace the helper they filled.
   */
  private static ExtendedEnumHelper<ConversionDirection> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  ConversionDirection(int id, String shortName, String displayName) {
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
      s_extendedEnumHelper = new ExtendedEnumHelper<ConversionDirection>();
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
  public static ConversionDirection lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Gets the constant whose short name or display name is the given text, or null if there is
   * none.
   */
  public static ConversionDirection lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Gets all constants, sorted by id.
   */
  public static Collection<ConversionDirection> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Gets all constants, sorted by display name.
   */
  public static Collection<ConversionDirection> getAllSortedByName() {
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
