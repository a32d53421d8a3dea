package org.dramevel.model.lit;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * How far curators have dealt with a {@link Literature} entry.
 */
public enum CurationState implements ExtendedEnum {
  /**
   * The state of a new entry.
   */
  NOT_CURATED(1, "notCurated", "Not Curated"),
  /**
   * Set by the literature loader when the title or abstract has a keyword of interest.
   */
  RELEVANT_KEYWORD(2, "relevantKeyword", "Relevant Keyword"),
  /**
   * Set when a curator ignores the entry.
   */
  NOT_RELEVANT(3, "notRelevant", "Not Relevant"),
  /**
   * The id is 5 because the literature browser's "not curated only" filter compares the stored
   * state with that literal.
   */
  CURATED(5, "curated", "Curated");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<CurationState> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  CurationState(int id, String shortName, String displayName) {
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
   * Looks up a CurationState by its id.
   *
   * @return the matching CurationState, or null if there is none
   */
  public static CurationState lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a CurationState by its short name or display name.
   *
   * @return the matching CurationState, or null if there is none
   */
  public static CurationState lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all CurationState constants sorted by id.
   */
  public static Collection<CurationState> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all CurationState constants sorted by display name.
   */
  public static Collection<CurationState> getAllSortedByName() {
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
