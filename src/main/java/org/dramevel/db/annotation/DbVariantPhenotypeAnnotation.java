/*
 * Persists a variant-phenotype annotation, adding phenotype, population and related-disease slots
 * to the shared variant annotation base. The constructor marks the data type as PHENOTYPE, and the
 * sentence is built from a fixed, ordered list of slot names. approve copies these slots onto the
 * live copy from the approval context after the base fields, and skips the copy when that copy's
 * sync version already equals this version. After a commit, connection records are refreshed for
 * whichever schema the session uses. On delete they are removed, and any failure is wrapped in an
 * unchecked exception.
 */
package org.dramevel.db.annotation;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.annotation.VariantDataType;
import org.dramevel.api.annotation.VariantPhenotypeAnnotation;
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
 * Implements variant-phenotype annotations.
 * Variant-phenotype annotations are statements correlating a SNP with a phenotype outcome, which may be interacted with a drug.
 * For additional information, see {@link VariantPhenotypeAnnotation}
 */
@Entity
@Table(name="VariantPhenotypeAnnotations")
@PrimaryKeyJoinColumn(name="variantPhenoAnnId")
public class DbVariantPhenotypeAnnotation
    extends DbBasicVariantAnnotation<VariantPhenotypeAnnotation>
    implements VariantPhenotypeAnnotation, PostCommitEventHandler, DeleteEventHandler
{
  private String m_phenotype1;
  private OntologyTerm m_phenotypeCat1;
  private OntologyTerm m_connWords2;
  private OntologyTerm m_populationTerm;
  private String m_populationPhenotype;
  private OntologyTerm m_populationPhenotypeType;
  /**
   * Stays null until the first addRelatedDisease or setRelatedDiseases call, so getRelatedDiseases
   * can return null.
   */
  private SortedSet<AccessionIdentifier> m_relatedDiseases;

  /**
   * Zero-arg constructor
   */
  public DbVariantPhenotypeAnnotation()
  {
    // Instances built through this constructor start as PHENOTYPE before any other field is set.
    setVariantDataType(VariantDataType.PHENOTYPE);
  }

  /**
   * "Phenotype 1" slot of sentence.
   */
  @Column(name="phenotype1")
  @NotNull
  @Override
  public String getPhenotype1()
  {
    return m_phenotype1;
  }
  
  @Override
  public void setPhenotype1(String phenotype1)
  {
    m_phenotype1 = phenotype1;
  }

  /**
   * "Phenotype 1 category" slot of sentence
   */
  @ManyToOne(targetEntity=DbOntologyTerm.class, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="phenotypeCat1TermId")
  @NotNull
  @Override
  public OntologyTerm getPhenotypeCat1()
  {
    return m_phenotypeCat1;
  }

  @Override
  public void setPhenotypeCat1(OntologyTerm phenotypeCat1)
  {
    m_phenotypeCat1 = phenotypeCat1;
  }

  /**
   * "Connecting words 2" slot of sentence
   */
  @ManyToOne(targetEntity=DbOntologyTerm.class, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="connWords2TermId")
  @Override
  public OntologyTerm getConnWords2()
  {
    return m_connWords2;
  }

  @Override
  public void setConnWords2(OntologyTerm connWords2)
  {
    m_connWords2 = connWords2;
  }
  
  /**
   * "Population" slot of sentence
   */
  @ManyToOne(targetEntity=DbOntologyTerm.class, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="populationTermId")
  @Override
  public OntologyTerm getPopulationTerm()
  {
    return m_populationTerm;
  }

  /**
   * Sets the population term. Null to not use this
   */
  @Override
  public void setPopulationTerm(OntologyTerm populationTerm)
  {
    m_populationTerm = populationTerm;
  }

  /**
   * Get the phenotype2 text (free text rather than ontologyTerm)
   */
  @Column(name="populationPhenotype")
  @Override
  public String getPopulationPhenotype()
  {
    return m_populationPhenotype;
  }

  @Override
  public void setPopulationPhenotype(String phenotype2)
  {
    m_populationPhenotype = phenotype2;
  }

  /**
   * "Population Phenotype Type" slot of sentence
   */
  @ManyToOne(targetEntity=DbOntologyTerm.class, cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="popPhenotypeTypeTermId")
  @Override
  public OntologyTerm getPopulationPhenotypeType()
  {
    return m_populationPhenotypeType;
  }

  @Override
  public void setPopulationPhenotypeType(OntologyTerm type)
  {
    m_populationPhenotypeType = type;
  }

  /**
   * Get any related diseases for this phenotype. Optional.
   */
  @OneToMany(targetEntity=DbAccessionIdentifier.class, cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name="VarAnnDiseaseAssoc",
      joinColumns=@JoinColumn(name="variantAnnotationId"),
      inverseJoinColumns=@JoinColumn(name="diseaseId")
      )
  @Sort(type = SortType.NATURAL)
  @Override
  public SortedSet<AccessionIdentifier> getRelatedDiseases()
  {
    return m_relatedDiseases;
  }

  void setRelatedDiseases(SortedSet<AccessionIdentifier> diseases)
  {
    // Replaces the set reference as given; a null here makes the add method create a fresh set on
    // the next add.
    m_relatedDiseases = diseases;
  }

  @Override
  public void addRelatedDisease(AccessionIdentifier disease)
  {
    // A null disease is ignored, and a non-disease accession throws before the set is created, so
    // a rejected first add leaves the set null.
    if (disease != null)
    {
      if (disease.getObjectType() != ObjectType.DISEASE)
      {
        throw new IllegalArgumentException("Not a disease");
      }
      
      if (m_relatedDiseases == null)
      {
        m_relatedDiseases = Sets.newTreeSet();
      }
      // The set is sorted and holds no duplicates, so adding the same disease twice keeps one
      // entry.
      m_relatedDiseases.add(disease);
    }
  }

  @Override
  public void removeRelatedDisease(AccessionIdentifier disease)
  {
    // Removing a null disease or removing from a null set does nothing.
    if (disease != null && m_relatedDiseases != null)
    {
      m_relatedDiseases.remove(disease);
    }
  }

  @Override
  public void removeAllRelatedDiseases()
  {
    // Empties the set but keeps it, so it does not revert to null.
    if (m_relatedDiseases != null)
    {
      m_relatedDiseases.clear();
    }
  }

  @Override
  public VariantPhenotypeAnnotation approve(ApprovalContext context) throws PgkbException
  {
    // Annotations the context will not approve get their live counterpart back with no fields
    // copied.
    if (!context.isApprovable(this))
    {
      return context.getLiveBasicObject(this);
    }

    VariantPhenotypeAnnotation liveAnn = context.getLiveBasicObject(this, DbVariantPhenotypeAnnotation.class);
    // A matching sync version means these edits were already copied, so the live annotation is
    // returned as is.
    if (liveAnn.getSyncVersion() == this.getVersion())
    {
      return liveAnn;
    }

    // Reads the slots through the interface type, the same type the live annotation is written
    // through.
    VariantPhenotypeAnnotation thisAnn = this;

    // The base annotation fields are copied first, then the phenotype-specific slots.
    doBasicApprove(context, liveAnn);
    liveAnn.setPhenotype1(thisAnn.getPhenotype1());
    // Ontology terms are passed over as the same objects, while related diseases go through the
    // approval helper below.
    liveAnn.setPhenotypeCat1(thisAnn.getPhenotypeCat1());
    liveAnn.setConnWords2(thisAnn.getConnWords2());
    liveAnn.setPopulationTerm(thisAnn.getPopulationTerm());
    liveAnn.setPopulationPhenotype(thisAnn.getPopulationPhenotype());
    liveAnn.setPopulationPhenotypeType(thisAnn.getPopulationPhenotypeType());
    ApproveUtils.approveAccessionObjectCollection(context, this, liveAnn, "relatedDiseases", AccessionIdentifier.class);
    
    return liveAnn;
  }
  
  /**
   * Update the sentence for this annotation.
   * Variant-phenotype annotating sentences take the form of { {@link #getAlleleGenotype() getAlleleGenotype()} } { {@link #getAssociation() getAssociation()} } { {@link #getPolarity() getPolarity()} } { {@link #getConnWords1() getConnWords1()} } { {@link #getPhenotype1() getPhenotype1()} } { {@link #getConnWords2() getConnWords2()} } { {@link #getRelatedDrugs() getRelatedDrugs()} } { {@link #getPopulationTerm() getPopulationTerm()} } { {@link #getPopulationPhenotype() getPopulationPhenotype()} } { {@link #getComparison() getComparison()} }.
   */
  @Override
  public void updateSentence(Session session)
  {
    // Each name matches a getter on this class or its base, listed in the sentence's slot order.
    // Phenotype category, population phenotype type and related diseases are not part of the
    // sentence.
    setSentence(sentenceProcessor(session, 
        "AlleleGenotype",
        "Association",
        "Polarity",
        "ConnWords1",
        "Phenotype1",
        "ConnWords2",
        "RelatedDrugs",
        "PopulationTerm",
        "PopulationPhenotype",
        "Comparison"));
  }

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException
  {
    // Whether the session targets the live schema decides which connection records are updated.
    ConnectionUtil.updateConnections(DbUtils.isLiveSchema(session), this);
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException
  {
    try
    {
      ConnectionUtil.deleteConnections(session, this);
    }
    catch (Exception ex)
    {
      // Any failure while deleting connections, checked or not, becomes a runtime exception that
      // keeps the cause.
      throw new PgkbRuntimeException("Error writing connections to DB", ex);
    }
  }
}
