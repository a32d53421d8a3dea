/*
 * Lists the sections of a view page, each with a numeric id, a short name and a display name, and
 * registers every constant in one shared ExtendedEnumHelper as it is built. The static lookups and
 * sorted listings all delegate to that helper. Ids are grouped with gaps between groups: 0–2,
 * 10–13, 20–23, 30–31, 41–42, 51 and 60.
 */
package org.dramevel.webapp.webwork.view;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

public enum Section implements ExtendedEnum {
      INTRO                   (0,  "intro", "Intro"),
    BOTTOM_LINE             (1,  "bottomLine", "Clinical PGx Bottom Line"),
    CLINICALLY_ACTIONABLE   (2,  "clinicallyActionable", "Clinically Actionable PGx"),
    PGKB_SUMMARY            (10, "pgkbSummary", "DrameVel Summary"),
    PROPERTIES              (11, "properties", "Properties"),
    RELATED_DRUGS           (12, "relatedDrugs", "Related Drugs"),
    RELATED_GENES           (13, "relatedGenes", "Related Genes"),
    CPIC                    (20, "cpic", "CPIC Dosing Guidelines"),
    CLINICAL_VARIANTS       (21, "clinicalVariants", "Clinical Variants"),
    GENETIC_TESTS           (22, "geneticTests", "Genetic Tests"),
    FDA_LABEL               (23, "fdaLabel", "FDA Label"),
    GENOMIC_VARIATION       (30, "genomicVariation", "Genomic Variation"),
    PATHWAYS                (31, "pathways", "Pathways"),
    CURATED_LITERATURE      (41, "curatedLiterature", "Curated Annotations"),
    AUTOMATED_LITERATURE    (42, "automatedLiterature", "NLP Annotations"),
    DOWNLOAD                (51, "downloads", "Downloads"),
    LINKOUTS                (60, "linkouts", "LinkOuts");

    /**
     * The field has no initializer. Because of that, the helper created during the first
     * constant's init() is not reset to null when static initialization continues after the
     * constants.
     */
    private static ExtendedEnumHelper<Section> s_extendedEnumHelper;

    private int             m_id;
    private String          m_shortName;
    private String          m_displayName;

    private Section(int id, String shortName, String displayName) {
      m_id = id;
      m_shortName = shortName;
      m_displayName = displayName;
      init();
    }

    /**
     * An enum constructor may not refer to the enum's non-constant static fields, so the shared
     * helper is reached through this method. The first constant creates the helper, and every
     * constant then adds its id and both names to it.
     */
    private synchronized void init() {
      if (s_extendedEnumHelper == null) {
        s_extendedEnumHelper = new ExtendedEnumHelper<>();
      }
      s_extendedEnumHelper.add(this, this.m_id, this.m_shortName, this.m_displayName);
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

    @Override
    public final String toString() {
      return getDisplayName();
    }

  /**
   * Look up a section by identifier.
   *
   * @param id the identifier
   * @return the matching section
   */
  public static Section lookupById(int id) {
    // Only valid after the enum is loaded, since the helper is filled as the constants are
    // constructed.
    return s_extendedEnumHelper.lookupById(id);
  }

  public static Section lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  /**
   * Gets all the sections, sorted by identifier.
   *
   * @return the sections
   */
  public static Collection<Section> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * The order and how names are compared are decided by the helper.
   */
  public static Collection<Section> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }
}
