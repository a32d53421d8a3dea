/*
 * Enumerates gene kinds with an explicit id, short name and display name; unlike FeatureType, the
 * short name is given rather than derived. Each constant registers itself with a shared helper
 * that is created lazily during construction, and lookups by id or name and both sorted listings
 * read from it.
 */
package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

public enum GeneType implements ExtendedEnum {
  UNKNOWN (0, "unknown", "unknown"),
  CODING (1, "protein-coding", "protein coding"),
  PSEUDO (2, "pseudo", "pseudogene"),
  /**
   * No constant takes id 3, so ids here are not contiguous.
   */
  MISCRNA (4, "miscRNA", "miscellaneous RNA"),
  OTHER (5, "other", "other"),
  TRNA (6, "tRNA", "transfer RNA"),
  SNORNA (7, "snoRNA", "small nucleolar RNA"),
  SNRNA (8, "snRNA", "small nuclear"),
  RRNA (9, "rRNA", "ribosomal"),
  SCRNA (10, "scRNA", "small cytoplasmic");

  private static ExtendedEnumHelper<GeneType> s_extendedEnumHelper;
  private int m_id;
  private String m_shortName;
  private String m_displayName;

  private GeneType(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    init();
  }
  
  /**
   * Synchronized on the constant itself rather than the class, so the lock does not cover the
   * shared helper; the method depends on constants being built one by one during class
   * initialization.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<GeneType>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }


  public int getId() {
    return m_id;
  }


  public String getShortName() {
    return m_shortName;
  }

  /**
   * Falls back to the short name only when the display name is null, and every constant here
   * supplies one.
   */
  public String getDisplayName() {
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }
  
  public static GeneType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static GeneType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<GeneType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();  
  }
  
  public static Collection<GeneType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();  
  }
  

  /**
   * Final, so every constant prints its display name, for example "protein coding" for CODING.
   */
  public final String toString() {
    return getDisplayName();
  }
}
