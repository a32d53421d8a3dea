package org.dramevel.model.lit;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Kind of a {@link Literature} entry. The short name is what the search index stores for it.
 */
public enum LiteratureType implements ExtendedEnum {
  /**
   * A journal article; its resource id is the PubMed id.
   */
  ARTICLE(1, "article", "Article");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<LiteratureType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  LiteratureType(int id, String shortName, String displayName) {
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
   * Looks up a LiteratureType by its id.
   *
   * @return the matching LiteratureType, or null if there is none
   */
  public static LiteratureType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a LiteratureType by its short name or display name.
   *
   * @return the matching LiteratureType, or null if there is none
   */
  public static LiteratureType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all LiteratureType constants sorted by id.
   */
  public static Collection<LiteratureType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all LiteratureType constants sorted by display name.
   */
  public static Collection<LiteratureType> getAllSortedByName() {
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
