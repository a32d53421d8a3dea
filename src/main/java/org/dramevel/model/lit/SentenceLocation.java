package org.dramevel.model.lit;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Where in a {@link Literature} entry a {@link Sentence} comes from.
 */
public enum SentenceLocation implements ExtendedEnum {
  TITLE(1, "title", "Title"),
  ABSTRACT(2, "abstract", "Abstract"),
  FULL_TEXT(3, "fullText", "Full Text"),
  /**
   * A full text sentence that repeats a sentence of the abstract.
   */
  ABSTRACT_IN_FULL_TEXT(4, "abstractInFullText", "Abstract in Full Text");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<SentenceLocation> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  SentenceLocation(int id, String shortName, String displayName) {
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
   * Looks up a SentenceLocation by its id.
   *
   * @return the matching SentenceLocation, or null if there is none
   */
  public static SentenceLocation lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a SentenceLocation by its short name or display name.
   *
   * @return the matching SentenceLocation, or null if there is none
   */
  public static SentenceLocation lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all SentenceLocation constants sorted by id.
   */
  public static Collection<SentenceLocation> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all SentenceLocation constants sorted by display name.
   */
  public static Collection<SentenceLocation> getAllSortedByName() {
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
