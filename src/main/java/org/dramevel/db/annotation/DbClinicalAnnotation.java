/*
 * Hibernate-mapped entity for a clinical annotation: one variant location, allele phenotypes,
 * annotation types, a level of evidence, internal notes, linked variant annotations, population
 * race fields and sorted sets of related gene, drug and disease accession identifiers. Its own
 * sorted sets start null and are created as TreeSets by the add methods, while the remove methods
 * tolerate a null set. Race data is delegated to a PopulationRaceAwareSupport helper. approve
 * copies this draft onto its live counterpart through an ApprovalContext, and the post-commit and
 * delete hooks keep connection records in step through ConnectionUtil.
 */
package org.dramevel.db.annotation;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.OmbRace;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.AllelePhenotype;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.ClinicalAnnotationType;
import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;
import org.dramevel.model.VariantLocationType;
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;
import org.dramevel.util.comparators.ClinicalAnnotationComparator;

@Entity
@Table(name = "ClinicalAnnotations")
@PrimaryKeyJoinColumn(name = "clinicalAnnotationId")
public class DbClinicalAnnotation extends DbAnnotation<ClinicalAnnotation>
    implements ClinicalAnnotation, PostCommitEventHandler, DeleteEventHandler {

  private VariantLocation m_location;
  private SortedSet<AllelePhenotype> m_allelePhenotypes;
  private SortedSet<ClinicalAnnotationType> m_types;
  private OntologyTerm m_levelOfEvidence;
  private String m_internalNotes;
  private SortedSet<BasicVariantAnnotation> m_variantAnnotations;

  /**
   * Resets the annotation's content. Sets are emptied in place rather than set to null, so the
   * same collection instances that Hibernate may be tracking stay attached. The level of evidence
   * is not reset here. The race helper is always non-null because it is built at field
   * initialisation, so the final call cannot hit a null.
   */
  @Override
  public void clear() {
    m_location = null;
    if (m_allelePhenotypes != null) {
      m_allelePhenotypes.clear();
    }
    if (m_types != null) {
      m_types.clear();
    }
    m_internalNotes = null;
    if (m_variantAnnotations != null) {
      m_variantAnnotations.clear();
    }
    removeAllRelatedGenes();
    removeAllRelatedDrugs();
    removeAllRelatedDiseases();
    m_populationRaceAwareSupport.clear();
  }

  @ManyToOne(targetEntity = DbVariantLocation.class,
      cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "variantLocationId")
  @NotNull
  public VariantLocation getLocation() {
    return m_location;
  }

  public void setLocation(VariantLocation variant) {
    m_location = variant;
  }

  @OneToMany(targetEntity = DbAllelePhenotype.class, cascade = CascadeType.ALL, orphanRemoval = true,
      fetch = FetchType.LAZY)
  @Cascade(org.hibernate.annotations.CascadeType.ALL)
  @JoinColumn(name = "clinicalAnnotationId", nullable = false)
  @Sort(type = SortType.NATURAL)
  @NotNull
  @Size(min = 1)
  public SortedSet<AllelePhenotype> getAllelePhenotypes() {
    return m_allelePhenotypes;
  }

  /**
   * Annotations sit on the getters, so Hibernate uses property access and sets the collection
   * through this package-private setter.
   */
  void setAllelePhenotypes(SortedSet<AllelePhenotype> alleles) {
    m_allelePhenotypes = alleles;
  }

  /**
   * A null argument is ignored. The TreeSet is created on first use, and its natural ordering
   * decides duplicates: a phenotype that compares equal to one already present is not added.
   */
  public void addAllelePhenotype(AllelePhenotype phenotype) {
    if (phenotype != null) {
      if (m_allelePhenotypes == null) {
        m_allelePhenotypes = Sets.newTreeSet();
      }
      m_allelePhenotypes.add(phenotype);
    }
  }

  public void removeAllelePhenotype(AllelePhenotype phenotype) {
    if (phenotype != null && m_allelePhenotypes != null) {
      m_allelePhenotypes.remove(phenotype);
    }
  }

  public void removeAllAllelePhenotypes() {
    if (m_allelePhenotypes != null) {
      m_allelePhenotypes.clear();
    }
  }

  /**
   * Types are stored as plain values in the ClinicalAnnTypeAssoc table, mapped through the custom
   * Hibernate type "clinicalAnnotationType", rather than as entities.
   */
  @ElementCollection
  @Type(type = "clinicalAnnotationType")
  @JoinTable(name = "ClinicalAnnTypeAssoc", joinColumns = @JoinColumn(name = "clinicalAnnotationId"))
  @Column(name = "type")
  @Sort(type = SortType.NATURAL)
  public SortedSet<ClinicalAnnotationType> getTypes() {
    return m_types;
  }

  void setTypes(SortedSet<ClinicalAnnotationType> types) {
    m_types = types;
  }

  public void addType(ClinicalAnnotationType type) {
    if (type != null) {
      if (m_types == null) {
        m_types = Sets.newTreeSet();
      }
      m_types.add(type);
    }
  }

  public void removeType(ClinicalAnnotationType type) {
    if (type != null && m_types != null) {
      m_types.remove(type);
    }
  }

  public void removeAllTypes() {
    if (m_types != null) {
      m_types.clear();
    }
  }

  @ManyToOne(targetEntity = DbOntologyTerm.class,
      cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "levelOfEvidenceTermId")
  public OntologyTerm getLevelOfEvidence() {
    return m_levelOfEvidence;
  }

  public void setLevelOfEvidence(OntologyTerm level) {
    m_levelOfEvidence = level;
  }

  @Column(name = "internalNotes")
  public String getInternalNotes() {
    return m_internalNotes;
  }

  public void setInternalNotes(String note) {
    m_internalNotes = note;
  }

  /**
   * Only merge and refresh cascade. Persisting this annotation does not persist the variant
   * annotations, so they must already be saved.
   */
  @ManyToMany(targetEntity = DbBasicVariantAnnotation.class,
      cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "ClinicalAnnVariantAnnAssoc",
      joinColumns = @JoinColumn(name = "clinicalAnnotationId"),
      inverseJoinColumns = @JoinColumn(name = "variantAnnotationId"))
  @Sort(type = SortType.NATURAL)
  @NotNull
  @Size(min = 1)
  public SortedSet<BasicVariantAnnotation> getVariantAnnotations() {
    return m_variantAnnotations;
  }

  void setVariantAnnotations(SortedSet<BasicVariantAnnotation> variantAnnotations) {
    m_variantAnnotations = variantAnnotations;
  }

  /**
   * Call setLocation before this method. The check depends on the location type. For SNP, the two
   * fingerprints must be equal. For HAPLOTYPE, the gene sets must share at least one gene:
   * clinical genes {A, B} with annotation genes {B, C} pass, but {C} alone throws. Other location
   * types are added without a check. The set is created before validation, so a rejected call can
   * still leave an empty, non-null set.
   */
  public void addVariantAnnotation(BasicVariantAnnotation variantAnnotation) {
    if (variantAnnotation != null) {
      if (m_variantAnnotations == null) {
        m_variantAnnotations = Sets.newTreeSet();
      }

      // do some validation around variantLocations
      if (m_location == null) {
        // Without a location there is nothing to compare against, so the order of calls is
        // enforced here.
        throw new IllegalStateException("Location must be set before adding variant annotations");
      }
      if (m_location.getType() == VariantLocationType.SNP) {
        // This dereferences the argument's location, so a variant annotation without a location
        // fails here with a NullPointerException.
        if (!m_location.getFingerprint().equals(variantAnnotation.getLocation().getFingerprint())) {
          throw new IllegalArgumentException("Variant location mismatch: variant annotation " + variantAnnotation.getId() + " is for " +
              variantAnnotation.getLocation().getFingerprint() + " but the clinical annotation is for " + m_location.getFingerprint());
        }
      } else if (m_location.getType() == VariantLocationType.HAPLOTYPE) {
        if (!CollectionUtils.containsAny(m_location.getGenes(), variantAnnotation.getLocation().getGenes())) {
          Joiner joiner = Joiner.on(", ");
          throw new IllegalArgumentException("Variant location mismatch: variant annotation " + variantAnnotation.getId() + " is for " +
              joiner.join(variantAnnotation.getLocation().getGenes()) + " but the clinical annotation is for "
              + joiner.join(m_location.getGenes()));
        }
      }

      m_variantAnnotations.add(variantAnnotation);
    }
  }

  public void removeVariantAnnotation(BasicVariantAnnotation variantAnnotation) {
    if (variantAnnotation != null && m_variantAnnotations != null) {
      m_variantAnnotations.remove(variantAnnotation);
    }
  }

  public void removeAllVariantAnnotations() {
    if (m_variantAnnotations != null) {
      m_variantAnnotations.clear();
    }
  }


  /**
   * Holds all OMB race, mixed-population, unknown-race, custom-race and race-notes state. The
   * getters and setters below only forward to it.
   */
  private PopulationRaceAwareSupport m_populationRaceAwareSupport = new PopulationRaceAwareSupport();
  private SortedSet<AccessionIdentifier> m_relatedGenes;
  private SortedSet<AccessionIdentifier> m_relatedDrugs;
  private SortedSet<AccessionIdentifier> m_relatedDiseases;

  static {
    // Runs once when the class loads. It registers both the API interface and this entity class
    // under CLINICAL_ANNOTATION with ObjectType.
    ObjectType.CLINICAL_ANNOTATION.setClasses(ClinicalAnnotation.class, DbClinicalAnnotation.class);
  }

  /**
   * OMB races are stored as values in ClinicalAnnOmbRaceAssoc, mapped through the custom "ombRace"
   * type. Hibernate reads and writes them through the helper via this getter and the
   * package-private setter.
   */
  @ElementCollection
  @Type(type = "ombRace")
  @JoinTable(name = "ClinicalAnnOmbRaceAssoc", joinColumns = @JoinColumn(name = "clinicalAnnotationId"))
  @Column(name = "ombRace")
  @Sort(type = SortType.NATURAL)
  public SortedSet<OmbRace> getOmbRaces() {
    return m_populationRaceAwareSupport.getOmbRaces();
  }

  void setOmbRaces(SortedSet<OmbRace> races) {
    m_populationRaceAwareSupport.setOmbRaces(races);
  }

  public void addOmbRace(OmbRace race) {
    m_populationRaceAwareSupport.addOmbRace(race);
  }

  public void removeOmbRace(OmbRace race) {
    m_populationRaceAwareSupport.removeOmbRace(race);
  }

  public void removeAllOmbRaces() {
    m_populationRaceAwareSupport.removeAllOmbRaces();
  }

  @Column(name = "isUnknownRace")
  public boolean isUnknownRace() {
    return m_populationRaceAwareSupport.isUnknownRace();
  }

  public void setUnknownRace(boolean unknownRace) {
    m_populationRaceAwareSupport.setUnknownRace(unknownRace);
  }

  @Column(name = "isMixedPopulation")
  public boolean isMixedPopulation() {
    return m_populationRaceAwareSupport.isMixedPopulation();
  }

  public void setMixedPopulation(boolean isMixedPopulation) {
    m_populationRaceAwareSupport.setMixedPopulation(isMixedPopulation);
  }

  @Column(name = "customRace")
  public String getCustomRace() {
    return m_populationRaceAwareSupport.getCustomRace();
  }

  public void setCustomRace(String race) {
    m_populationRaceAwareSupport.setCustomRace(race);
  }

  @Column(name = "raceNotes")
  public String getRaceNotes() {
    return m_populationRaceAwareSupport.getRaceNotes();
  }

  public void setRaceNotes(String notes) {
    m_populationRaceAwareSupport.setRaceNotes(notes);
  }


  /**
   * Related genes are linked through the ClinicalAnnGeneAssoc join table. Because only merge and
   * refresh cascade, the identifiers must already exist.
   */
  @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "ClinicalAnnGeneAssoc",
      joinColumns = @JoinColumn(name = "clinicalAnnotationId"),
      inverseJoinColumns = @JoinColumn(name = "geneId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedGenes() {
    return m_relatedGenes;
  }

  void setRelatedGenes(SortedSet<AccessionIdentifier> genes) {
    m_relatedGenes = genes;
  }

  public void addRelatedGene(AccessionIdentifier gene) {
    if (gene != null) {
      // Rejects accession identifiers of any other object type. For example, a drug identifier
      // passed here throws "Not a gene" before the set is even created.
      if (gene.getObjectType() != ObjectType.GENE) {
        throw new IllegalArgumentException("Not a gene");
      }
      if (m_relatedGenes == null) {
        m_relatedGenes = Sets.newTreeSet();
      }
      m_relatedGenes.add(gene);
    }
  }

  public void removeRelatedGene(AccessionIdentifier gene) {
    if (gene != null && m_relatedGenes != null) {
      m_relatedGenes.remove(gene);
    }
  }

  public void removeAllRelatedGenes() {
    if (m_relatedGenes != null) {
      m_relatedGenes.clear();
    }
  }


  /**
   * Same pattern as the gene set, using the ClinicalAnnDrugAssoc table and the drugId column.
   */
  @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "ClinicalAnnDrugAssoc",
      joinColumns = @JoinColumn(name = "clinicalAnnotationId"),
      inverseJoinColumns = @JoinColumn(name = "drugId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDrugs() {
    return m_relatedDrugs;
  }

  void setRelatedDrugs(SortedSet<AccessionIdentifier> drugs) {
    m_relatedDrugs = drugs;
  }

  public void addRelatedDrug(AccessionIdentifier drug) {
    if (drug != null) {
      // Only identifiers whose object type is DRUG are accepted. Null is silently ignored.
      if (drug.getObjectType() != ObjectType.DRUG) {
        throw new IllegalArgumentException("Not a drug");
      }
      if (m_relatedDrugs == null) {
        m_relatedDrugs = Sets.newTreeSet();
      }
      m_relatedDrugs.add(drug);
    }
  }

  public void removeRelatedDrug(AccessionIdentifier drug) {
    if (drug != null && m_relatedDrugs != null) {
      m_relatedDrugs.remove(drug);
    }
  }

  public void removeAllRelatedDrugs() {
    if (m_relatedDrugs != null) {
      m_relatedDrugs.clear();
    }
  }


  /**
   * Same pattern as the gene set, using the ClinicalAnnDiseaseAssoc table and the diseaseId
   * column.
   */
  @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "ClinicalAnnDiseaseAssoc",
      joinColumns = @JoinColumn(name = "clinicalAnnotationId"),
      inverseJoinColumns = @JoinColumn(name = "diseaseId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDiseases() {
    return m_relatedDiseases;
  }

  void setRelatedDiseases(SortedSet<AccessionIdentifier> diseases) {
    m_relatedDiseases = diseases;
  }

  public void addRelatedDisease(AccessionIdentifier disease) {
    if (disease != null) {
      // Only identifiers whose object type is DISEASE are accepted. Null is silently ignored.
      if (disease.getObjectType() != ObjectType.DISEASE) {
        throw new IllegalArgumentException("Not a disease");
      }
      if (m_relatedDiseases == null) {
        m_relatedDiseases = Sets.newTreeSet();
      }
      m_relatedDiseases.add(disease);
    }
  }

  public void removeRelatedDisease(AccessionIdentifier disease) {
    if (disease != null && m_relatedDiseases != null) {
      m_relatedDiseases.remove(disease);
    }
  }

  public void removeAllRelatedDiseases() {
    if (m_relatedDiseases != null) {
      m_relatedDiseases.clear();
    }
  }

  /**
   * Ordering comes entirely from the shared ClinicalAnnotationComparator. In any sorted set of
   * clinical annotations, this comparator also decides which entries count as duplicates.
   */
  @Override
  public int compareTo(ClinicalAnnotation o) {
    return ClinicalAnnotationComparator.getComparator().compare(this, o);
  }

  /**
   * Produces or updates the live copy of this draft and returns it.
   */
  @Override
  public ClinicalAnnotation approve(ApprovalContext context) throws PgkbException {
    // When the context refuses approval, the current live object is returned and nothing is
    // copied.
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }
    // Checked before any live object is fetched or changed, so a missing level of evidence aborts
    // without touching live data.
    if (getLevelOfEvidence() == null) {
      throw new PgkbException("Cannot approve clinical annotation without setting level of evidence");
    }

    // The location is approved first so that the live annotation points at the live location, not
    // at the draft one.
    VariantLocation liveLocation = context.getApprovedBasicObject(getLocation(), DbVariantLocation.class);
    ClinicalAnnotation liveClinicalAnn = (ClinicalAnnotation)context.getLiveBasicObject(this, DbClinicalAnnotation.class);
    // Equal versions mean the live copy already reflects this draft version. For example, a live
    // sync version of 7 with a draft version of 7 returns at once.
    if (liveClinicalAnn.getSyncVersion() == getVersion()) {
      return liveClinicalAnn;
    }
    doBasicApprove(context, liveClinicalAnn);

    liveClinicalAnn.setLocation(liveLocation);

    // Types and races are replaced wholesale: clearing first ensures that values removed from the
    // draft also disappear from the live copy.
    liveClinicalAnn.removeAllTypes();
    for (ClinicalAnnotationType type : getTypes()) {
      liveClinicalAnn.addType(type);
    }

    liveClinicalAnn.removeAllOmbRaces();
    for (OmbRace race : getOmbRaces()) {
      liveClinicalAnn.addOmbRace(race);
    }

    // The collection is addressed by the property-name string, which must match the bean property
    // name "allelePhenotypes". Renaming the getter requires changing this string too.
    ApproveUtils.approveBasicObjectCollection(context, this, liveClinicalAnn,
         "allelePhenotypes", AllelePhenotype.class);
    liveClinicalAnn.setLevelOfEvidence(getLevelOfEvidence());
    liveClinicalAnn.setInternalNotes(getInternalNotes());

    liveClinicalAnn.setMixedPopulation(isMixedPopulation());
    liveClinicalAnn.setUnknownRace(isUnknownRace());
    liveClinicalAnn.setCustomRace(getCustomRace());
    liveClinicalAnn.setRaceNotes(getRaceNotes());


    // Variant annotations are copied after the live location was set above.
    ApproveUtils.approveBasicObjectCollection(context, this,
        liveClinicalAnn, "variantAnnotations", BasicVariantAnnotation.class);

    // The related gene, disease and drug sets are each copied by property name through the
    // accession-object variant of the helper.
    ApproveUtils.approveAccessionObjectCollection(context, this,
        liveClinicalAnn, "relatedGenes", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this,
        liveClinicalAnn, "relatedDiseases", AccessionIdentifier.class);
    ApproveUtils.approveAccessionObjectCollection(context, this,
        liveClinicalAnn, "relatedDrugs", AccessionIdentifier.class);

    // Checked after all copying, so the exception is raised once the live object has already been
    // modified in memory.
    if (liveClinicalAnn.getVariantAnnotations().size() == 0) {
      throw new IllegalStateException("No variant annotations!");
    }

    return liveClinicalAnn;
  }

  /**
   * After a commit, connection records are updated for this annotation. The flag tells
   * ConnectionUtil whether the session belongs to the live schema or the draft schema.
   */
  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  /**
   * The handler may only throw HibernateException, so any failure while deleting connections,
   * checked or not, is wrapped in PgkbRuntimeException with the original as its cause.
   */
  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    try {
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
