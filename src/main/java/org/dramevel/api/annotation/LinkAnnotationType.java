/*
 * Defines the fixed set of link kinds a link annotation can have, each with a numeric id, a short
 * name, a display name, the type of its first object and what its second side points at. Building
 * each constant registers it in one shared helper, and the static lookup methods answer from that
 * helper. The second side is either a plain object type or an ontology resource. An ontology
 * resource means the link's second side is an ontology term.
 */
package org.dramevel.api.annotation;

import java.util.Collection;

import org.dramevel.api.OntologyResource;
import org.dramevel.model.ObjectType;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

public enum LinkAnnotationType implements ExtendedEnum {

  /** Drug -> Drug */
  DRUG_DRUG_INTERACTION(1, "drugDrugInteraction", "Drug-Drug Interaction", ObjectType.DRUG, ObjectType.DRUG),
  /** Drug -> Gene */
  DRUG_TARGET(2, "drugTarget", "Drug Target", ObjectType.DRUG, ObjectType.GENE),
  /** Drug -> Gene */
  DRUG_ENZYME(17, "drugEnzyme", "Drug Enzyme", ObjectType.DRUG, ObjectType.GENE),
  /** Drug -> Gene */
  DRUG_TRANSPORTER(18, "drugTransporter", "Drug Transporter", ObjectType.DRUG, ObjectType.GENE),
  /** Drug -> Gene */
  DRUG_CARRIER(19, "drugCarrier", "Drug Carrier", ObjectType.DRUG, ObjectType.GENE),

  // VIP stuff
  /** VIP -> Drug */
  VIP_DRUG(5, "vipDrug", "Drug", ObjectType.ANNOTATION, ObjectType.DRUG),
  /** VIP -> Disease */
  VIP_DISEASE(6, "vipDisease", "VIP Disease", ObjectType.ANNOTATION, ObjectType.DISEASE),

  /** VIP -> Chemical */
  VIP_CHEMICAL(7, "chemical", "Chemical", ObjectType.ANNOTATION, OntologyResource.CHEMICAL),
  /** VIP -> Phenotype */
  VIP_PHENOTYPE(8, "vipPhenotype", "VIP Phenotype", ObjectType.ANNOTATION, OntologyResource.PHENOTYPE),

  /** VIP -> Drug */
  VIP_DRUG_SUBSTRATE(9, "vipDrugSubstrate", "Drug Substrate", ObjectType.ANNOTATION, ObjectType.DRUG),
  /** VIP -> Drug */
  VIP_DRUG_INHIBITOR(10, "vipDrugInhibitor", "Drug Inhibitor", ObjectType.ANNOTATION, ObjectType.DRUG),
  /** VIP -> Drug */
  VIP_DRUG_INDUCER(11, "vipDrugInducer", "Drug Inducer", ObjectType.ANNOTATION, ObjectType.DRUG),
  /** VIP -> Chemical */
  VIP_CHEMICAL_SUBSTRATE(12, "vipChemicalSubstrate", "Chemical Substrate", ObjectType.ANNOTATION, OntologyResource.CHEMICAL),
  /** VIP -> Chemical */
  VIP_CHEMICAL_INHIBITOR(13, "vipChemicalInhibitor", "Chemical Inhibitor", ObjectType.ANNOTATION, OntologyResource.CHEMICAL),
  /** VIP -> Chemical */
  VIP_CHEMICAL_INDUCER(14, "vipChemicalInducer", "Chemical Inducer", ObjectType.ANNOTATION, OntologyResource.CHEMICAL),
  /** VIP -> Intermediate */
  VIP_BIOLOGICAL_INTERMEDIATE(15, "vipBiologicalIntermediate", "Biological Intermediate", ObjectType.ANNOTATION, OntologyResource.BIOLOGICAL_INTERMEDIATE),
  /** VIP -> Pathway */
  VIP_PATHWAY(16, "vipPathway", "Pathway", ObjectType.ANNOTATION, ObjectType.PATHWAY);

  /**
   * This field is shared by all constants and filled while they are built. It has no initializer
   * because enum constants are created before other static initializers run, so an explicit "=
   * null" here would run afterwards and discard every registration.
   */
  private static ExtendedEnumHelper<LinkAnnotationType> s_extendedEnumHelper;
  private int m_id;
  private String m_shortName;
  private String m_displayName;
  private ObjectType m_obj1Type;
  private ObjectType m_obj2Type;
  private OntologyResource m_ontologyResource;


  // -----
  // constructors
  // -----

  // obj2Type is either an ObjectType or an OntologyResource (which links to an ontology term)
  LinkAnnotationType(int id, String shortName, String displayName, ObjectType obj1Type, Object obj2Type) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_obj1Type = obj1Type;
    // The second argument is resolved to one of two forms. For example, DRUG_TARGET passes
    // ObjectType.GENE and keeps m_ontologyResource null. VIP_CHEMICAL passes
    // OntologyResource.CHEMICAL, so it stores that resource and sets m_obj2Type to ONTOLOGY_TERM.
    if (obj2Type instanceof ObjectType) {
      m_obj2Type = (ObjectType)obj2Type;
    } else {
      // Any argument that is neither an ObjectType nor an OntologyResource fails this cast during
      // class initialization.
      m_ontologyResource = (OntologyResource)obj2Type;
      m_obj2Type = ObjectType.ONTOLOGY_TERM;
    }
    init();
  }

  /**
   * Creates the helper lazily because the first constant's constructor runs before any static
   * field initializer could.
   */
  private synchronized void init() {
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }


  // -----
  // methods
  // -----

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
    // Falls back to the short name when no display name was given; every constant here does supply
    // one.
    if (m_displayName != null) {
      return m_displayName;
    }
    return m_shortName;
  }

  @Override
  public final String toString() {
    return getDisplayName();
  }

  public ObjectType getObj1Type() {
    return m_obj1Type;
  }

  public ObjectType getObj2Type() {
    return m_obj2Type;
  }

  /**
   * Returns null for links whose second object is an ObjectType rather than an ontology term.
   */
  public OntologyResource getOntologyResource() {
    return m_ontologyResource;
  }


  // -----
  // static methods
  // -----

  public static LinkAnnotationType lookupById(int id) {
    // Ids are not contiguous, since 17 to 19 follow 2 in declaration order, so lookups must go
    // through the helper rather than ordinal().
    return s_extendedEnumHelper.lookupById(id);
  }

  public static LinkAnnotationType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<LinkAnnotationType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<LinkAnnotationType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }
}
