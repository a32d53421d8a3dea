package org.dramevel.api.annotation;

import java.util.Collection;

import org.dramevel.model.ObjectType;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * A type safe enumeration of all the supported DataAnnotation types.
 */
public enum DataAnnotationType implements ExtendedEnum {
  /**
   * Short names are passed in rather than derived, so they need not match the constant:
   * CHEM_FORMULA uses formula and ELIMINATION uses routeOfElimination.
   */
  ABSORPTION(1, "absorption", "Absorption", true),
  BIOTRANSFORMATION(2, "biotransformation", "Biotransformation", true),
  FOOD_INTERACTION(3, "foodInteraction", "Food Interaction", true),
  INDICATION(4, "indication", "Indication", true),
  MECHANISM_OF_ACTION(5, "mechanismOfAction", "Mechanism of Action", true),
  PHARMACOLOGY(6, "pharmacology", "Pharmacology", true),
  PROTEIN_BINDING(7, "proteinBinding", "Protein Binding", true),
  TOXICITY(8, "toxicity", "Toxicity", true),
  CONTRAINDICATION(9, "contraindication", "Contraindication", true),
  PGX_SUMMARY(10, "pgxSummary", "Pharmacogenetics", true),
  DESCRIPTION(11, "description", "Description", true),
  SMILES_ISO(12, "smilesIso", "Isomeric SMILES", false),
  SMILES_CANON(13, "smilesCanon", "Canonical SMILES", false),
  MOL_WEIGHT_AVG(14, "molWeightAvg", "Average Molecular Weight", true),
  MOL_WEIGHT_MONO(15, "molWeightMono", "Monoisotopic Molecular Weight", true),
  HALFLIFE(16, "halflife", "Half-Life", true),
  CHEM_FORMULA(17, "formula", "Chemical Formula", true),
  ADVERSE_REACTION(18, "adverseReaction", "Adverse Reaction", true),
  PRODUCT(19, "product", "Product", true),
  STRUCTURE_INFO(20, "structureInfo", "Structural Information", true),
  APPENDIX(21, "appendix", "Appendix", true),
  PHENOTYPE_INFO(22, "phenotypeInfo", "Phenotype Information", true),
  /**
   * Reading ObjectType here initializes that enum while this one is still being built, and these
   * two display names follow whatever ObjectType returns.
   */
  DOSING_GUIDELINE(23, "doseGuide", ObjectType.DOSING_GUIDELINE.getDisplayName(), true),
  DRUG_LABEL(24, "drugLabel", ObjectType.DRUG_LABEL.getDisplayName(), true),
  CLEARANCE(25, "clearance", "Clearance", true),
  ELIMINATION(26, "routeOfElimination", "Route of Elimination", true),
  DISTRIBUTION(27, "distribution", "Volume of Distribution", true),
  HAPLOTYPE_OVERVIEW(28, "haplotypeOverview", "Haplotype Overview", true)
  ;

  /**
   * This must have no initializer: static initializers run after all constants are built, so one
   * here would replace the helper the constructors filled.
   */
  private static ExtendedEnumHelper<DataAnnotationType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;
  private boolean m_isWikiText;


  /**
   * Create a new {@link DataAnnotationType} instance.
   * @param id the id of the {@link DataAnnotationType} instance
   * @param shortName the short name of the {@link DataAnnotationType} instance
   * @param displayName the display name of the {@link DataAnnotationType} instance
   * @param isWikiText true if the data annotation is wiki text
   */
  DataAnnotationType(int id, String shortName, String displayName, boolean isWikiText) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_isWikiText = isWikiText;
    // Registration goes through a method because an enum constructor may not refer to a
    // non-constant static field directly.
    init();
  }

  /**
   * Add the {@link DataAnnotationType} instance to the extended enum helper.
   */
  @SuppressWarnings("unchecked")
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    s_extendedEnumHelper.add(this, m_id , m_shortName, m_displayName);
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
    // If ObjectType returns null for DOSING_GUIDELINE or DRUG_LABEL, the short name is shown
    // instead.
    return m_displayName != null ? m_displayName : m_shortName;
  }


  /**
   * Returns the flag passed to the constructor, which is false only for SMILES_ISO and
   * SMILES_CANON.
   */
  public boolean isWikiText() {
    return m_isWikiText;
  }

  @Override
  public final String toString() {
    // toString gives the display name, so Enum.valueOf(toString()) fails; valueOf needs name().
    return getDisplayName();
  }

  /**
   * Returns the DataAnnotationType enum for the given id.
   *
   * @param id enum id
   * @return DataAnnotationType enum or null if not found
   */
  public static DataAnnotationType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  /**
   * Returns the DataAnnotationType enum for the given name.
   *
   * @param name enum name
   * @return DataAnnotationType enum or null if not found
   */
  public static DataAnnotationType lookupByName(String name) {
    return s_extendedEnumHelper.lookupByName(name);
  }

  /**
   * Return the DataAnnotationType enums ordered by id.
   *
   * @return the DataAnnotationType enums
   */
  public static Collection<DataAnnotationType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  /**
   * Return the DataAnnotationType enums ordered by name.
   *
   * @return the DataAnnotationType enums
   */
  public static Collection<DataAnnotationType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

}
