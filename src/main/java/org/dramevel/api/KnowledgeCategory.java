package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * A pharmacogenetic knowledge category, one flag of {@link PharmacogeneticKnowledgeCategories}.
 * The short names are the codes the pages send and show ("PD", "PK"), and the search index
 * stores them in its KnowledgeCategory field, read back with {@link #lookupByName}.
 */
public enum KnowledgeCategory implements ExtendedEnum {
  CLINICAL_OUTCOME(0, "CO", "Clinical Outcome"),
  PHARMACODYNAMICS(1, "PD", "Pharmacodynamics"),
  PHARMACOKINETICS(2, "PK", "Pharmacokinetics");

  /**
   * Must stay without an initializer: static initializers run after the constants are built, so
   * one would replace the helper they filled.
   */
  private static ExtendedEnumHelper<KnowledgeCategory> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  KnowledgeCategory(int id, String shortName, String displayName) {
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
      s_extendedEnumHelper = new ExtendedEnumHelper<KnowledgeCategory>();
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
  public static KnowledgeCategory lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Gets the constant whose short name or display name is the given text, or null if there is
   * none.
   */
  public static KnowledgeCategory lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Gets all constants, sorted by id.
   */
  public static Collection<KnowledgeCategory> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Gets all constants, sorted by display name.
   */
  public static Collection<KnowledgeCategory> getAllSortedByName() {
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
