/*
 * Enumerates OMB race categories, each with an id, a short name, a full display name and an
 * optional shorter label. Constants register themselves with one shared helper during
 * construction, and every static lookup and sorted listing reads from it.
 */
package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

public enum OmbRace implements ExtendedEnum {
  UNKNOWN(0, "unknown", "Unknown", null),
  AMERICAN_INDIAN_OR_ALASKAN_NATIVE(1, "native", "American Indian or Alaskan Native", "American Indian"),
  ASIAN(2, "asian", "Asian", null),
  BLACK_OR_AFRICAN_AMERICAN(3, "black", "Black or African American", "Black"),
  NATIVE_HAWAIIAN_OR_OTHER_PACIFIC_ISLANDER(4, "hawaiian", "Native Hawaiian or Other Pacific Islander", "Pacific Islander"),
  WHITE(5, "white", "White", null),
  HISPANIC_OR_LATINO(6, "hispanic", "Hispanic or Latino", "Hispanic"),
  NA(7, "na", "NA", null);

  private static ExtendedEnumHelper<OmbRace> s_extendedEnumHelper;
  private int m_id;
  private String m_shortName;
  private String m_displayName;
  /**
   * Null for constants whose full name is already short enough, such as ASIAN or WHITE.
   */
  private String m_shortDisplayName;

  OmbRace(int id, String shortName, String displayName, String shortDisplayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_shortDisplayName = shortDisplayName;
    init();
  }
  
  /**
   * Registration runs inside the constructor because enum constants are built before any static
   * initializer, so the helper must be created on first use rather than at its declaration.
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
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  /**
   * Falls back through the display name to the short name. For example, BLACK_OR_AFRICAN_AMERICAN
   * gives "Black", while ASIAN, with no short label, gives "Asian".
   */
  public String getShortDisplayName() {
    if (m_shortDisplayName != null) {
      return m_shortDisplayName;
    }
    return getDisplayName();
  }

  public static OmbRace lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static OmbRace lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<OmbRace> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();  
  }
  
  public static Collection<OmbRace> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();  
  }
  

  /**
   * Uses the full display name, not the short label, so concatenation shows "Black or African
   * American" for BLACK_OR_AFRICAN_AMERICAN.
   */
  public final String toString() {
    return getDisplayName();
  }

}
