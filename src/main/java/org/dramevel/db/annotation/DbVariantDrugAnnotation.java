/*
 * Persists a drug-related variant annotation, adding population fields and a sorted set of related
 * diseases to the shared variant annotation base. The constructor tags each instance with the DRUG
 * data type. approve copies a draft onto its live counterpart, and updateSentence rebuilds the
 * sentence from a list of named parts. The post-commit and delete event hooks keep connection
 * records in step with the annotation.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.VariantDataType;
import org.dramevel.api.annotation.VariantDrugAnnotation;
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
import org.dramevel.util.ConnectionUtil;
import org.dramevel.util.DbUtils;

/**
 * Implementation class.
 */
@Entity
@Table(name = "VariantDrugAnnotations")
@PrimaryKeyJoinColumn(name = "variantDrugAnnId")
public class DbVariantDrugAnnotation extends DbBasicVariantAnnotation<VariantDrugAnnotation>
    implements VariantDrugAnnotation, PostCommitEventHandler, DeleteEventHandler {

  /**
   * The data type is set in the no-arg constructor, so every new instance starts tagged DRUG
   * before any other field is filled.
   */
  public DbVariantDrugAnnotation() {
    setVariantDataType(VariantDataType.DRUG);
  }

  private OntologyTerm m_populationTerm;
  private String m_populationPhenotype;
  private OntologyTerm m_populationPhenotypeType;
  private SortedSet<AccessionIdentifier> m_relatedDiseases;

  /**
   * Ontology terms cascade persist, merge and refresh but not remove, so deleting the annotation
   * leaves the term rows in place.
   */
  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH })
  @JoinColumn(name = "populationTermId")
  public OntologyTerm getPopulationTerm() {
    return m_populationTerm;
  }

  @Override
  public void setPopulationTerm(OntologyTerm term) {
    m_populationTerm = term;
  }

  @Override
  public String getPopulationPhenotype() {
    return m_populationPhenotype;
  }

  @Override
  public void setPopulationPhenotype(String phenotype) {
    m_populationPhenotype = phenotype;
  }

  @Override
  @ManyToOne(targetEntity = DbOntologyTerm.class, cascade = { CascadeType.PERSIST, CascadeType.MERGE,
      CascadeType.REFRESH })
  @JoinColumn(name = "popPhenotypeTypeTermId")
  public OntologyTerm getPopulationPhenotypeType() {
    return m_populationPhenotypeType;
  }

  @Override
  public void setPopulationPhenotypeType(OntologyTerm type) {
    m_populationPhenotypeType = type;
  }

  /**
   * Diseases link through VarAnnDiseaseAssoc and cascade only merge and refresh, so saving or
   * deleting the annotation neither inserts nor deletes disease rows.
   */
  @Override
  @OneToMany(targetEntity = DbAccessionIdentifier.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinTable(
      name = "VarAnnDiseaseAssoc",
      joinColumns = @JoinColumn(name = "variantAnnotationId"),
      inverseJoinColumns = @JoinColumn(name = "diseaseId"))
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
      // Only accession objects of type DISEASE are accepted and a null argument is silently
      // ignored; the set is created on first use as a TreeSet, matching the natural order the
      // mapping declares.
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
    // A null argument or a set that was never created makes removal a no-op.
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
  public VariantDrugAnnotation approve(ApprovalContext context) throws PgkbException {
    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }

    VariantDrugAnnotation liveAnn = context.getLiveBasicObject(this, DbVariantDrugAnnotation.class);
    // Skips the copy when the live annotation already carries this draft's version.
    if (liveAnn.getSyncVersion() == getVersion()) {
      return liveAnn;
    }

    doBasicApprove(context, liveAnn);

    liveAnn.setPopulationTerm(getPopulationTerm());
    liveAnn.setPopulationPhenotype(getPopulationPhenotype());
    liveAnn.setPopulationPhenotypeType(getPopulationPhenotypeType());
    // Related diseases are copied by ApproveUtils using the property name, so the string has to
    // keep matching getRelatedDiseases.
    ApproveUtils.approveAccessionObjectCollection(context, this, liveAnn, "relatedDiseases", AccessionIdentifier.class);

    return liveAnn;
  }

  @Override
  public void updateSentence(Session session) {
    // The drug sentence is built from these part names in this order, with the population term and
    // phenotype taking the place that gene and cell fields fill in the functional assay
    // annotation.
    setSentence(sentenceProcessor(session,
        new String[] {"AlleleGenotype", "Association", "Polarity", "ConnWords1", "RelatedDrugs",
            "PopulationTerm", "PopulationPhenotype", "Comparison"}));
  }

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // Connections are refreshed after commit, with a flag telling ConnectionUtil whether the
    // session points at the live schema.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    try {
      ConnectionUtil.deleteConnections(session, this);
    } catch (Exception ex) {
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
