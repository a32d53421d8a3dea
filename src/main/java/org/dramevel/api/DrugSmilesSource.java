/*
 * Enum naming where a drug's structure string came from, in isomeric or canonical form from
 * OpenEye, DrugBank or PubChem, with id, short name and display name; each constructor registers
 * its constant in a shared ExtendedEnumHelper that serves the static lookups.
 */
package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * the source or derived string of a drug structure used for any given drug
 */
public enum DrugSmilesSource implements ExtendedEnum {

  /**
   * Ids pair up by provider, even for isomeric and odd for canonical: 0 and 1 OpenEye, 2 and 3
   * DrugBank, 4 and 5 PubChem; UNKNOWN is -1.
   */
  UNKNOWN(-1, "unknown", "Unknown"),
  OEISO(0, "oeIso", "OpenEye Isomeric"),
  OECANON(1, "oeCanon", "OpenEye Canonical"),

  DBISO(2, "drugBankIso", "DrugBank Isomeric"),
  DBCANON(3, "drugBankCanon", "DrugBank Canonical"),

  PCISO(4, "pcIso", "PubChem Isomeric"),
  PCCANON(5, "pcCanon", "PubChem Canonical"),
  /**
   * The lone semicolon ends the constant list; the trailing comma before it is allowed.
   */
  ;

  /**
   * No initializer, so the helper built and filled while the constants were constructed survives
   * static initialization.
   */
  private static ExtendedEnumHelper<DrugSmilesSource> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;


  DrugSmilesSource(int id, String shortName, String displayName) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    init();
  }

  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<DrugSmilesSource>();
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
    }
    return m_shortName;
  }

  public static DrugSmilesSource lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static DrugSmilesSource lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<DrugSmilesSource> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<DrugSmilesSource> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    return getDisplayName();
  }
}
