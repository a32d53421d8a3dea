/*
 * Enum of a drug's activity status with id, short name and display name; constructors register
 * each constant in a shared ExtendedEnumHelper behind the static lookups.
 */
package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Drug activity
 */
public enum DrugActivity implements ExtendedEnum {

  /**
   * UNKOWN takes id -1 and the others ids 1 to 3; these ids and short names are what each constant
   * registers with the helper.
   */
  UNKOWN(-1, "unknown", "Unknown"), ACTIVE(1, "active", "Active"), INACTIVE(2, "inactive", "Inactive"),
  ELIMINATED(3, "eliminated", "Eliminated");

  /**
   * No initializer, so the helper filled during constant construction is not reset when static
   * initialization reaches this field.
   */
  private static ExtendedEnumHelper<DrugActivity> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  DrugActivity(int id, String name, String notation) {
    m_id = id;
    m_shortName = name;
    m_displayName = notation;
    init();
  }

  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<DrugActivity>();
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

  /**
   * A null display name falls back to the short name; none of the declared constants passes null.
   */
  @Override
  public String getDisplayName() {
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  public static DrugActivity lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static DrugActivity lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<DrugActivity> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<DrugActivity> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    return getDisplayName();
  }
}
