/*
 * Enum of the parties that supply DrameVel data, each with an int id, short name and display name,
 * registered by its constructor in one shared ExtendedEnumHelper behind the static lookups and
 * listings.
 */
package org.dramevel.api;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Providers of data for DrameVel entities
 */
public enum DataProvider implements ExtendedEnum {

  UNKNOWN (-1, "Unknown", "Unknown"),
  USER (0, "User", "User Submitted"),
  HGNC (1, "HGNC", "HGNC"),
  NCBI (2, "NCBI", "NCBI"),
  ALFRED (3, "ALFRED", "Alfred"),
  ENSEMBL (4, "ENSEMBL", "Ensembl"),
  UNIPROT (5, "UniProt", "UniProt"),
  DRUGBANK(6, "DrugBank", "DrugBank"),
  ATC(7, "ATC", "ATC"),
  FDA(8, "FDA", "FDA"),

  /**
   * PubMed literature analysis
   */
  PUBLICATION_ANALYSIS(9, "PubAnalysis", "Publication Analysis");

  /**
   * Has no initializer: constants are built before later static fields initialize, so an
   * initializer here would run after registration and replace the filled helper.
   */
  private static ExtendedEnumHelper<DataProvider> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;

  /**
   * The first constant built, UNKNOWN, creates the helper; the constructor calls this method
   * because an enum constructor may not refer to the static field directly.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<DataProvider>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }

  DataProvider(int id, String name, String displayName) {
    m_id = id;
    m_shortName = name;
    m_displayName = displayName;

    init();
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
    return m_displayName;
  }

  public static DataProvider lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static DataProvider lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<DataProvider> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<DataProvider> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  /**
   * Prints the display name, e.g. ALFRED gives "Alfred".
   */
  @Override
  public final String toString() {
    return getDisplayName();
  }
}
