package org.dramevel.api.reports;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * An enumeration of the resources that variant data can come from
 */
public enum VariantResourceType implements ExtendedEnum {

  UNKNOWN(0, "Unknown", null),
  AFFYMETRIX(10, "Affymetrix", null),
  ALFRED(20, "Alfred", null),
  DBSNP(30, "dbSNP", null),
  HAPMAP(40, "HapMap", null),
  ILLUMINA(50, "Illumina", null),
  JSNP(60, "JSNP", null),
  PERLEGEN(70, "Perlegen", null),
  SEATTLESNP(80, "SeattleSNP", null),
  ;


  private int m_id;
  private String m_shortName;
  private String m_displayName;
  /**
   * Must stay without an initializer: enum constants are built before static initializers run, so
   * one here would replace the helper after every constant had registered.
   */
  private static ExtendedEnumHelper<VariantResourceType> s_extendedEnumHelper;


  /**
   * Private constructor
   * @param id the ID associated with the enum
   * @param shortName the short name associated with the enum
   * @param displayName the display name associated with the enum
   */
  private VariantResourceType(int id, String shortName, String displayName) {
    // lookupById matches on these ids, so each must stay unique; for example lookupById(30) gives
    // DBSNP.
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    // Registration goes through an instance method because an enum constructor may not refer to a
    // non-constant static field directly.
    init();
  }


  /**
   * Initializes the extended enum helper
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<VariantResourceType>();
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
   * Every constant here passes a null display name, so this always returns the short name, such as
   * "dbSNP".
   */
  @Override
  public String getDisplayName() {
    // just to be safe if displayName is null then return shortName
    if (m_displayName != null) {
      return m_displayName;
    } else {
      return m_shortName;
    }
  }


  /**
   * Looks for a particular VariantResourceType by id
   * @param id - the numeric ID
   * @return VariantResourceType or null, if not found
   */
  public static VariantResourceType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }


  /**
   * Looks for a particular VariantResourceType by name
   * @param text - the name
   * @return VariantResourceType or null, if not found
   */
  public static VariantResourceType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }


  public static Collection<VariantResourceType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }


  public static Collection<VariantResourceType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }


  @Override
  public final String toString() {
    // Returns the display name, not the constant name, so use name() when the Java identifier is
    // needed.
    return getDisplayName();
  }
}
