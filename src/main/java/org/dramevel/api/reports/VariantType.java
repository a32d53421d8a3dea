package org.dramevel.api.reports;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * An enumeration of the types of alleles that can be discovered
 */
public enum VariantType implements ExtendedEnum {

  /**
   * The ids are not contiguous and lookupById matches on them, so new ids must be unique; for
   * example lookupById(30) gives FIVE_PRIME_FLANKING and lookupById(2) gives null.
   */
  UNANNOTATED(0, "unannotated", "Not Available"),
  INTRONIC(1, "intronic", "Intronic"),
  SYNONYMOUS(5, "synonymous", "Synonymous"),
  NON_SYNONYMOUS(10, "non-synonymous", "Non-synonymous"),
  FIVE_PRIME_FLANKING(30, "5Flanking", "5' Flanking"),
  THREE_PRIME_FLANKING(31, "3Flanking", "3' Flanking"),
  FIVE_PRIME_UTR(40, "5UTR", "5' UTR"),
  THREE_PRIME_UTR(41, "3UTR", "3' UTR"),
  START_CODON(50, "startCodon", "Start Codon"),
  STOP_CODON(51, "stopCodon", "Stop Codon"),
  RIBOSOME_BINDING_SITE(60, "ribosomeBindingSite", "Ribosome Binding Site"),
  TRANSCRIPTION_TERMINATION_SITE(61, "transcriptionTerminationSite", "Transcription Termination Site"),
  DONOR(70, "donor", "Donor"),
  ACCEPTOR(71, "acceptor", "Acceptor"),
  MISSENSE(72, "missense", "Missense"),
  FRAMESHIFT(73, "frameshift", "Frameshift"),
  NONSENSE(74, "nonsense", "Nonsense"),
  REGULATORY_ELEMENT(500, "regulatoryElement", "Regulatory Element"),
  ENHANCER(501, "enhancer", "Enhancer"),
  SILENCER(502, "silencer", "Silencer"),
  PROMOTER(503, "promoter", "Promoter");

  private int m_id;
  private String m_shortName;
  private String m_displayName;
  /**
   * Must stay without an initializer: enum constants are built before static initializers run, so
   * one here would discard everything the constants had registered.
   */
  private static ExtendedEnumHelper<VariantType> s_extendedEnumHelper;


  /**
   * Private constructor
   * @param id the ID associated with the enum
   * @param shortName the short name associated with the enum
   * @param displayName the display name associated with the enum
   */
  private VariantType(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    // Registration happens through an instance method because an enum constructor may not read a
    // non-constant static field directly.
    init();
  }


  /**
   * Initializes the extended enum helper
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<VariantType>();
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
    // just to be safe if displayName is null then return shortName
    if (m_displayName != null) {
      return m_displayName;
    } else {
      return m_shortName;
    }
  }


  /**
   * Looks for a particular VariantType by id
   * @param id - the numeric ID
   * @return VariantType or null, if not found
   */
  public static VariantType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }


  /**
   * Looks for a particular VariantType by name
   * @param text - the name
   * @return VariantType or null, if not found
   */
  public static VariantType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }


  public static Collection<VariantType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }


  public static Collection<VariantType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }


  @Override
  public final String toString() {
    // Returns the display name, so UNANNOTATED prints "Not Available"; use name() for the constant
    // name.
    return getDisplayName();
  }
}
