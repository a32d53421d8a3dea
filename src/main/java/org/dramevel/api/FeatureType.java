/*
 * Enumerates feature kinds, each with a numeric id and a display name from which the helper
 * derives a camel-case short name. Each constant registers itself with one shared helper while it
 * is being constructed, and every static lookup and sorted listing delegates to that helper.
 */
package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Types of features.
 *
 */
public enum FeatureType implements ExtendedEnum {
  NA (-1, "NA"),
  UNKNOWN (0, "Unknown"),
  THREE_PRIME_FLANKING (1, "3' Flanking"),
  FIVE_PRIME_FLANKING (2, "5' Flanking"),
  THREE_PRIME_UTR (3, "3' UTR"),
  FIVE_PRIME_UTR (4, "5' UTR"),
  ACCEPTOR (5, "Acceptor"),
  DONOR (6, "Donor"),
  ENHANCER (7, "Enhancer"),
  EXON (8, "Exon"),
  INTRON (9, "Intron"),
  REGULATORY_ELEMENT (10, "Regulatory Element"),
  RIBOSOME_BINDING_SITE (11, "Ribosome Binding Site"),
  SILENCER (12, "Silencer"),
  START_CODON (13, "Start Codon"),
  STOP_CODON (14, "Stop Codon"),
  TRANSCRIPTION_TERMINATION_SITE (15, "Transcription Termination Site"),
  PROMOTER (16, "Promoter");


  /**
   * Created by the first constant's init call, because enum constants are built before static
   * field initializers run; an initializer here would run after all constants and replace their
   * entries.
   */
  private static ExtendedEnumHelper<FeatureType> s_extendedEnumHelper;
  private int m_id;
  private String m_shortName;
  private String m_displayName;

  private FeatureType(int id, String displayName) {
    m_id = id;
    m_shortName = ExtendedEnumHelper.camelCaseFormat(displayName);
    m_displayName = displayName;
    init();
  }
  
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<FeatureType>();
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
   * Falls back to the short name only when no display name was given, and every constant here
   * passes one.
   */
  public String getDisplayName() {
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }
  
  /**
   * Usable only after class initialization has finished; NA uses id -1, so negative ids are valid
   * keys.
   */
  public static FeatureType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static FeatureType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<FeatureType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();  
  }
  
  public static Collection<FeatureType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();  
  }
  

  public final String toString() {
    return getDisplayName();
  }
}
