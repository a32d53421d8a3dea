/*
 * Enumerates status codes for SNOMED components, each with a numeric id, a short name and a
 * display name. Each constant registers itself with one shared helper while it is being
 * constructed, and the static lookups and sorted listings read from that helper.
 */
package org.dramevel.dictionary.disease.db;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Encoded status (primarily of SNOMED components).
 *
 */
public enum ComponentStatus implements ExtendedEnum {
  /**
   * Ids run 0 to 11 in declaration order, so each id equals its constant's ordinal; reordering or
   * inserting constants would break that match.
   */
  CURRENT(0, "Current", "Current"),
  RETIRED(1, "Retired", "Retired"),
  DUPLICATE(2, "Duplicate", "Duplicate"),
  OUTDATED(3, "Outdated", "Outdated"),
  AMBIGUOUS(4, "Ambiguous", "Ambiguous"),
  ERRONEUS(5, "Erroneus", "Erroneus"),
  LIMITED(6, "Limited", "Limited"),
  INAPPROPRIATE(7, "Inappropriate", "Inappropriate"),
  CONCEPT_RETIRED(8, "ConceptRetired", "Concept Retired"),
  IMPLIED(9, "Implied", "Implied"),
  MOVED(10, "Moved", "Moved"),
  MOVE_PENDING(11, "MovePending", "Move Pending");


  /**
   * Has no initializer because enum static fields are set after the constants are built; an
   * initializer here would run after the constructors and replace the helper they filled.
   */
  private static ExtendedEnumHelper<ComponentStatus>  s_extendedEnumHelper;
  private int    m_id;
  private String m_shortName;
  private String m_displayName;


  ComponentStatus(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    init();
  }

  /**
   * Enum constructors may not touch static fields directly, so registration goes through this
   * method, which creates the helper on the first constant's call.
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
    } else {
      return m_shortName;
    }
  }

  public static ComponentStatus lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static ComponentStatus lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<ComponentStatus> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<ComponentStatus> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    return getDisplayName();
  }

}
