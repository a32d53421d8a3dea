/*
 * Persists a variant annotation that holds position details, a variant name, a phenotype, evidence
 * cross-references, a confidence level, and sets of related drug and disease identifiers. The
 * static block registers the interface and this class with ObjectType.VARIANT_PHENOTYPE when the
 * class loads. Each collection is created on the first non-null add and left untouched by removes
 * while it is null. getName derives a display name from the dbSNP ids of the position details.
 * approve copies the preview data onto the live object.
 */
package org.dramevel.db.pheno;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.ConfidenceLevel;
import org.dramevel.api.PositionDetail;
import org.dramevel.api.pheno.VariantPhenotype;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.ApproveUtils;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbAccessionObject;
import org.dramevel.db.DbPositionDetail;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.VariantPhenotypeComparator;

/**
 * Implementation of {@link VariantPhenotype} for a Hibernate database.
 *
 */
@Entity
@Table(name = "VariantPhenotypes")
@PrimaryKeyJoinColumn(name = "variantPhenotypeId")
public class DbVariantPhenotype extends DbAccessionObject implements VariantPhenotype {

  static {
    // Registration runs once, at class initialization, tying the VARIANT_PHENOTYPE type to both
    // the interface and this implementation.
    ObjectType.VARIANT_PHENOTYPE.setClasses(VariantPhenotype.class, DbVariantPhenotype.class);
  }

  private SortedSet<PositionDetail> m_positionDetails;
  private String m_variantName;
  private String m_phenotype;
  private SortedSet<CrossReference> m_evidenceCrossReferences;
  /**
   * AUTOMATIC is the starting value and is restored by clear.
   */
  private ConfidenceLevel m_confidenceLevel = ConfidenceLevel.AUTOMATIC;
  private SortedSet<AccessionIdentifier> m_relatedDrugs;
  private SortedSet<AccessionIdentifier> m_relatedDiseases;


  /**
   * Default constructor.
   */
  public DbVariantPhenotype() {
    super(ObjectType.VARIANT_PHENOTYPE);
  }


  @Override
  @Transient
  public String getName() {
    // For example, with accession id X and details carrying dbSNP ids a and b, the result is
    // "Variant annotation X for a, b". Details without an id are skipped. Only the fallback
    // "Variant annotation X" is stored in m_name; once stored, later position details no longer
    // change the name.
    if (m_name == null) {
      StringBuilder sb = new StringBuilder();
      if (m_positionDetails != null) {
        for (PositionDetail pd : m_positionDetails) {
          if (pd.getDbSnpId() != null) {
            if (sb.length() > 0) {
              sb.append(", ");
            }
            sb.append(pd.getDbSnpId());
          }
        }
      }
      if (sb.length() > 0) {
        // The inserts happen at index 0 in reverse order, so the prefix reads "Variant annotation
        // X for " ahead of the joined ids.
        sb.insert(0, " for ");
        sb.insert(0, getAccessionId());
        sb.insert(0, "Variant annotation ");
        return sb.toString();
      }

      m_name = "Variant annotation " + getAccessionId();
    }
    return m_name;
  }

  /**
   * With orphanRemoval, a detail removed from this set is deleted rather than just unlinked, and
   * every operation cascades to the details.
   */
  @Override
  @OneToMany(targetEntity = DbPositionDetail.class,
      cascade = {CascadeType.ALL},
      orphanRemoval = true)
  @Cascade({org.hibernate.annotations.CascadeType.ALL})
  @JoinColumn(name = "accessionId")
  @Sort(type = SortType.NATURAL)
  public SortedSet<PositionDetail> getPositionDetails() {
    return m_positionDetails;
  }

  void setPositionDetails(SortedSet<PositionDetail> positions) {
    m_positionDetails = positions;
  }

  @Override
  public void addPositionDetail(PositionDetail positionDetail) {
    if (positionDetail != null) {
      if (m_positionDetails == null) {
        m_positionDetails = Sets.newTreeSet();
      }

      m_positionDetails.add(positionDetail);
    }
  }

  @Override
  public void removePositionDetail(PositionDetail positionDetail) {
    if (positionDetail != null && m_positionDetails != null) {
      m_positionDetails.remove(positionDetail);
    }
  }

  @Override
  public void removeAllPositionDetails() {
    if (m_positionDetails != null) {
      m_positionDetails.clear();
    }
  }


  @Override
  @Column(name = "variantName")
  public String getVariantName() {
    return m_variantName;
  }

  @Override
  public void setVariantName(String variantName) {
    m_variantName = variantName;
  }


  @Override
  @Column(name = "phenotype")
  public String getPhenotype() {
    return m_phenotype;
  }

  @Override
  public void setPhenotype(String phenotype) {
    m_phenotype = phenotype;
  }


  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "VarPhenoEvidence",
      joinColumns = @JoinColumn(name = "variantPhenotypeId"),
      inverseJoinColumns = @JoinColumn(name = "xrefId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getEvidenceCrossReferences() {
    return m_evidenceCrossReferences;
  }

  void setEvidenceCrossReferences(SortedSet<CrossReference> xrefs) {
    m_evidenceCrossReferences = xrefs;
  }

  @Override
  public void addEvidenceCrossReference(CrossReference xref) {
    if (xref != null) {
      if (m_evidenceCrossReferences == null) {
        m_evidenceCrossReferences = Sets.newTreeSet();
      }

      m_evidenceCrossReferences.add(xref);
    }
  }

  @Override
  public void removeEvidenceCrossReference(CrossReference xref) {
    if (m_evidenceCrossReferences != null && xref != null) {
      m_evidenceCrossReferences.remove(xref);
    }
  }

  @Override
  public void removeAllEvidenceCrossReferences() {
    if (m_evidenceCrossReferences != null) {
      m_evidenceCrossReferences.clear();
    }
  }


  @Override
  @Column(name = "confidenceLevelId")
  @Type(type = "confidenceLevel")
  public ConfidenceLevel getConfidenceLevel() {
    return m_confidenceLevel;
  }

  @Override
  public void setConfidenceLevel(ConfidenceLevel confidenceLevel) {
    m_confidenceLevel = confidenceLevel;
  }


  @Override
  public void clear() {
    // Collections are emptied in place rather than set to null, so they keep the same set
    // instances.
    if (m_positionDetails != null) {
      m_positionDetails.clear();
    }
    m_variantName = null;
    m_phenotype = null;
    if (m_evidenceCrossReferences != null) {
      m_evidenceCrossReferences.clear();
    }
    if (m_relatedDrugs != null) {
      m_relatedDrugs.clear();
    }
    if (m_relatedDiseases != null) {
      m_relatedDiseases.clear();
    }
    m_confidenceLevel = ConfidenceLevel.AUTOMATIC;

    baseClear();
  }

  @Override
  public int compareTo(Object o) {
    // The same instance compares as 0. Another VariantPhenotype is ordered by the shared
    // comparator, and any other object falls back to the superclass ordering.
    if (this == o) {
      return 0;
    }
    if (o instanceof VariantPhenotype) {
      return VariantPhenotypeComparator.getComparator().compare(this, (VariantPhenotype)o);
    }
    return super.compareTo(o);
  }


  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "VarPhenoDrugAssoc",
      joinColumns = @JoinColumn(name = "variantPhenotypeId"),
      inverseJoinColumns = @JoinColumn(name = "drugId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDrugs() {
    return m_relatedDrugs;
  }

  void setRelatedDrugs(SortedSet<AccessionIdentifier> drugs) {
    m_relatedDrugs = drugs;
  }

  @Override
  public void addRelatedDrug(AccessionIdentifier drug) {
    if (drug != null) {
      // An identifier of any other object type is rejected before the set is created, so a failed
      // first add leaves the field null.
      if (drug.getObjectType() != ObjectType.DRUG) {
        throw new IllegalArgumentException("Not a drug");
      }
      if (m_relatedDrugs == null) {
        m_relatedDrugs = Sets.newTreeSet();
      }
      m_relatedDrugs.add(drug);
    }
  }

  @Override
  public void removeRelatedDrug(AccessionIdentifier drug) {
    if (drug != null && m_relatedDrugs != null) {
      m_relatedDrugs.remove(drug);
    }
  }

  @Override
  public void removeAllRelatedDrugs() {
    if (m_relatedDrugs != null) {
      m_relatedDrugs.clear();
    }
  }


  @Override
  @ManyToMany(targetEntity = DbAccessionIdentifier.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "VarPhenoDiseaseAssoc",
      joinColumns = @JoinColumn(name = "variantPhenotypeId"),
      inverseJoinColumns = @JoinColumn(name = "diseaseId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDiseases() {
    return m_relatedDiseases;
  }

  void setRelatedDiseases(SortedSet<AccessionIdentifier> diseases) {
    m_relatedDiseases = diseases;
  }

  @Override
  public void addRelatedDisease(AccessionIdentifier disease) {
    if (disease != null) {
      // Same check as for drugs: only DISEASE identifiers are accepted, and anything else throws
      // before the set is touched.
      if (disease.getObjectType() != ObjectType.DISEASE) {
        throw new IllegalArgumentException("Not a disease");
      }
      if (m_relatedDiseases == null) {
        m_relatedDiseases = Sets.newTreeSet();
      }
      m_relatedDiseases.add(disease);
    }
  }

  @Override
  public void removeRelatedDisease(AccessionIdentifier disease) {
    if (disease != null && m_relatedDiseases != null) {
      m_relatedDiseases.remove(disease);
    }
  }

  @Override
  public void removeAllRelatedDiseases() {
    if (m_relatedDiseases != null) {
      m_relatedDiseases.clear();
    }
  }


  @Override
  public AccessionObject approve(ApprovalContext ctx) throws PgkbException {
    // A non-approvable annotation is not copied; the context's current live object is returned
    // instead.
    if (!ctx.isApprovable(this)) {
      return ctx.getLiveObject(this);
    } else {
      DbVariantPhenotype liveVarPheno = ctx.getLiveObject(this, true);
      // When the live object's sync version equals this object's version, nothing is copied and
      // the live object is returned as is.
      if (liveVarPheno.getSyncVersion() == getVersion()) {
        return liveVarPheno;
      }

      approveAccessionObject(ctx, this, liveVarPheno);
      // The position details and evidence cross-references go through ApproveUtils as basic-object
      // collections by property name, while the name, phenotype and confidence fields are set
      // directly.
      ApproveUtils.approveBasicObjectCollection(ctx, this, liveVarPheno, "positionDetails", PositionDetail.class);
      liveVarPheno.setVariantName(getVariantName());
      liveVarPheno.setPhenotype(getPhenotype());
      ApproveUtils.approveBasicObjectCollection(ctx, this, liveVarPheno, "evidenceCrossReferences", CrossReference.class);
      liveVarPheno.setConfidenceLevel(getConfidenceLevel());

      return liveVarPheno;
    }
  }
}
