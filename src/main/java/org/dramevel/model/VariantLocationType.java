package org.dramevel.model;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Kind of a {@link org.dramevel.api.annotation.VariantLocation}: a SNP, a haplotype, a gene deletion,
 * or an undefined SNP (one that sources list with no actual position information).
 */
public enum VariantLocationType implements ExtendedEnum {
  SNP(1, "snp", "SNP"),
  HAPLOTYPE(2, "haplotype", "Haplotype"),
  GENE_DELETION(3, "geneDeletion", "Gene Deletion"),
  UNDEFINED_SNP(4, "undefinedSnp", "Undefined SNP");


  /**
   * Must stay without an initializer: the constants are built before the other static fields are
   * initialized, so an initializer would replace the helper they filled.
   */
  private static ExtendedEnumHelper<VariantLocationType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  VariantLocationType(int id, String shortName, String displayName) {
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
   * Looks up a VariantLocationType by its id.
   *
   * @return the matching VariantLocationType, or null if there is none
   */
  public static VariantLocationType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Looks up a VariantLocationType by its short name or display name.
   *
   * @return the matching VariantLocationType, or null if there is none
   */
  public static VariantLocationType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Returns all VariantLocationType constants sorted by id.
   */
  public static Collection<VariantLocationType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Returns all VariantLocationType constants sorted by display name.
   */
  public static Collection<VariantLocationType> getAllSortedByName() {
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
