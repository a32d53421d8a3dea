/*
 * A persistent dataset entity. It stores a description and sorted sets of linked genes, drugs,
 * diseases, cross references, ontology terms, literature and attached submissions, each mapped
 * through its own join table. Every collection starts out null and becomes a TreeSet on the first
 * non-null add, so getters can return null, and removes or clears do nothing until then. Gene,
 * drug and disease identifiers are checked against the expected ObjectType before they are stored.
 * approve uses an ApprovalContext to copy this object into its live counterpart, and returns early
 * when approval is not allowed or the live copy is already in sync.
 */
package org.dramevel.db;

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

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.Dataset;
import org.dramevel.api.OntologyTerm;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.submission.Submission;

@Entity
@Table(name = "Datasets")
@PrimaryKeyJoinColumn(name = "datasetId")
public class DbDataset extends DbAccessionObject implements Dataset {

  static {
    // Registers the Dataset interface and this entity class with the DATASET object type when the
    // class is loaded, so the mapping only exists once DbDataset itself has been loaded.
    ObjectType.DATASET.setClasses(Dataset.class, DbDataset.class);
  }

  private String m_description;
  private SortedSet<AccessionIdentifier> m_relatedGenes;
  private SortedSet<AccessionIdentifier> m_relatedDrugs;
  private SortedSet<AccessionIdentifier> m_relatedDiseases;

  private SortedSet<CrossReference> m_crossReferences;
  private SortedSet<OntologyTerm> m_ontologyTerms;
  private SortedSet<Literature> m_literature;
  private SortedSet<Submission> m_attachments;

  public DbDataset() {
    super(ObjectType.DATASET);
  }

  @Override
  @Column(name = "description")
  public String getDescription() {
    return m_description;
  }

  /**
   * Sets the description of the dataset.
   */
  @Override
  public void setDescription(String text) {
    m_description = text;
  }

  /**
   * Returns the live counterpart in every case. If the context refuses approval, the live object
   * is returned untouched. If its sync version already equals this version, nothing has changed
   * since the last approval and no copying happens. Otherwise the shared accession fields are
   * copied first, then the description.
   */
  @Override
  public AccessionObject approve(ApprovalContext context) throws PgkbException {

    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }
    DbDataset liveDataset = context.getLiveObject(this, true);
    // For example, a draft at version 4 against a live copy synced at 4 skips copying, while a
    // draft at version 5 proceeds.
    if (liveDataset.getSyncVersion() == this.getVersion()) {
      return liveDataset;
    }

    // Shared accession-object fields are copied by the base class. Only the description is copied
    // explicitly in this method.
    approveAccessionObject(context,this,liveDataset);

    // approve fields specific to this AccessionObject
    liveDataset.setDescription(getDescription());

    return liveDataset;
  }

  @Override
  @OneToMany(targetEntity = DbAccessionIdentifier.class,
      cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "DatasetGeneAssoc", joinColumns = @JoinColumn(name = "datasetId"),
      inverseJoinColumns = @JoinColumn(name = "geneId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedGenes() {
    return m_relatedGenes;
  }

  /**
   * Package-private because the mapping annotations sit on the getters, so Hibernate uses property
   * access and fills the collection through this setter.
   */
  void setRelatedGenes(SortedSet<AccessionIdentifier> genes) {
    m_relatedGenes = genes;
  }

  /**
   * A null gene is silently ignored. An identifier of any other object type throws
   * IllegalArgumentException before the set is created. Because the set is a TreeSet, an
   * identifier that compares equal to one already present is not added again.
   */
  @Override
  public void addRelatedGene(AccessionIdentifier gene) {
    if (gene != null) {
      if (gene.getObjectType() != ObjectType.GENE) {
        throw new IllegalArgumentException("Not a gene");
      }
      if (m_relatedGenes == null) {
        m_relatedGenes = Sets.newTreeSet();
      }
      m_relatedGenes.add(gene);
    }
  }

  /**
   * Does nothing for a null argument or while the set has never been created.
   */
  @Override
  public void removeRelatedGene(AccessionIdentifier gene) {
    if ((gene != null) && (m_relatedGenes != null)) {
      m_relatedGenes.remove(gene);
    }
  }

  @Override
  public void removeAllRelatedGenes() {
    if (m_relatedGenes != null) {
      m_relatedGenes.clear();
    }
  }

  /**
   * Mapped like the genes, but through DatasetDrugAssoc with the drugId column.
   */
  @Override
  @OneToMany(targetEntity = DbAccessionIdentifier.class,
      cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "DatasetDrugAssoc", joinColumns = @JoinColumn(name = "datasetId"), inverseJoinColumns = @JoinColumn(name = "drugId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDrugs() {
    return m_relatedDrugs;
  }

  void setRelatedDrugs(SortedSet<AccessionIdentifier> drugs) {
    m_relatedDrugs = drugs;
  }

  /**
   * Same rules as addRelatedGene, except that only DRUG identifiers are accepted.
   */
  @Override
  public void addRelatedDrug(AccessionIdentifier drug) {
    if (drug != null) {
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
    if ((drug != null) && (m_relatedDrugs != null)) {
      m_relatedDrugs.remove(drug);
    }
  }

  @Override
  public void removeAllRelatedDrugs() {
    if (m_relatedDrugs != null) {
      m_relatedDrugs.clear();
    }
  }

  /**
   * Mapped like the genes, but through DatasetDiseaseAssoc with the diseaseId column.
   */
  @Override
  @OneToMany(targetEntity = DbAccessionIdentifier.class,
      cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "DatasetDiseaseAssoc", joinColumns = @JoinColumn(name = "datasetId"), inverseJoinColumns = @JoinColumn(name = "diseaseId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<AccessionIdentifier> getRelatedDiseases() {
    return m_relatedDiseases;
  }

  void setRelatedDiseases(SortedSet<AccessionIdentifier> diseases) {
    m_relatedDiseases = diseases;
  }

  /**
   * Same rules as addRelatedGene, except that only DISEASE identifiers are accepted.
   */
  @Override
  public void addRelatedDisease(AccessionIdentifier disease) {
    if (disease != null) {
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
    if ((disease != null) && (m_relatedDiseases != null)) {
      m_relatedDiseases.remove(disease);
    }
  }

  @Override
  public void removeAllRelatedDiseases() {
    if (m_relatedDiseases != null) {
      m_relatedDiseases.clear();
    }
  }

  /**
   * Many-to-many through ObjectXrefAssociations. Unlike the identifier sets, PERSIST is cascaded,
   * so a new CrossReference added here is saved along with the dataset.
   */
  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "ObjectXrefAssociations",
      joinColumns = @JoinColumn(name = "dramevelAccessionId"),
      inverseJoinColumns = @JoinColumn(name = "xrefId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {
    return m_crossReferences;
  }

  void setCrossReferences(SortedSet<CrossReference> crossReferences) {
    m_crossReferences = crossReferences;
  }

  /**
   * Unlike the identifier adders, no type check is made; any non-null reference is accepted into
   * the lazily created set.
   */
  @Override
  public void addCrossReference(CrossReference xref) {
    if (xref != null) {
      if (m_crossReferences == null) {
        m_crossReferences = Sets.newTreeSet();
      }
      m_crossReferences.add(xref);
    }
  }

  @Override
  public void removeCrossReference(CrossReference xref) {
    if (m_crossReferences != null && xref != null) {
      m_crossReferences.remove(xref);
    }
  }

  @Override
  public void removeAllCrossReferences() {
    if (m_crossReferences != null) {
      m_crossReferences.clear();
    }
  }


  /**
   * Joined through ObjectOntologyTermAssoc on accessionId. PERSIST is cascaded, so new terms are
   * saved along with the dataset.
   */
  @Override
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(
      name = "ObjectOntologyTermAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "ontologyTermId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms() {
    return m_ontologyTerms;
  }

  void setOntologyTerms(SortedSet<OntologyTerm> terms) {
    m_ontologyTerms = terms;
  }

  @Override
  public void addOntologyTerm(OntologyTerm term) {
    if (term != null) {
      if (m_ontologyTerms == null) {
        m_ontologyTerms = Sets.newTreeSet();
      }
      m_ontologyTerms.add(term);
    }
  }

  @Override
  public void removeOntologyTerm(OntologyTerm term) {
    if (term != null && m_ontologyTerms != null) {
      m_ontologyTerms.remove(term);
    }
  }

  @Override
  public void removeAllOntologyTerms() {
    if (m_ontologyTerms != null) {
      m_ontologyTerms.clear();
    }
  }

  /**
   * Literature is joined through AccObjLiteratureAssoc with only MERGE and REFRESH cascaded, so
   * entries must already be persisted.
   */
  @Override
  @ManyToMany(targetEntity = Literature.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "AccObjLiteratureAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "literatureId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<Literature> getLiterature() {
    return m_literature;
  }

  void setLiterature(SortedSet<Literature> literature) {
    m_literature = literature;
  }

  @Override
  public void addLiterature(Literature lit) {
    if (lit != null) {
      if (m_literature == null) {
        m_literature = Sets.newTreeSet();
      }
      m_literature.add(lit);
    }
  }

  @Override
  public void removeLiterature(Literature lit) {
    if (lit != null && m_literature != null) {
      m_literature.remove(lit);
    }
  }

  /**
   * Attached submissions are joined through AccObjSubAttachAssoc. As with literature, PERSIST is
   * not cascaded.
   */
  @Override
  @ManyToMany(targetEntity = DbSubmission.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name = "AccObjSubAttachAssoc",
      joinColumns = @JoinColumn(name = "accessionId"),
      inverseJoinColumns = @JoinColumn(name = "submissionId")
  )
  @Sort(type = SortType.NATURAL)
  public SortedSet<Submission> getAttachments() {
    return m_attachments;
  }

  void setAttachments(SortedSet<Submission> attachments) {
    m_attachments = attachments;
  }

  /**
   * Creates the set on first use and ignores null submissions.
   */
  @Override
  public void addAttachment(Submission submission) {
    if (submission != null) {
      if (m_attachments == null) {
        m_attachments = Sets.newTreeSet();
      }
      m_attachments.add(submission);
    }
  }

  @Override
  public void removeAttachment(Submission submission) {
    if ((submission != null) && (m_attachments != null)) {
      m_attachments.remove(submission);
    }
  }

  /**
   * Empties the set but keeps the instance. A set that was never created stays null.
   */
  @Override
  public void removeAllAttachments() {
    if (m_attachments != null) {
      m_attachments.clear();
    }
  }
}
