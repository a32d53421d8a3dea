/*
 * Persists a sample in the samples table, joined to its accession object row by sampleId, with a
 * subject link and sorted sets of ontology terms and cross references. The sets start null and are
 * created as tree sets by the first add, so getters may return null. approve copies this draft's
 * own fields onto the live sample obtained from an ApprovalContext, and skips the copy when the
 * live sample already reflects this draft's version.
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
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Sample;
import org.dramevel.api.Subject;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

/**
 * Sample implementation.
 * {@inheritDoc}
 */
@Entity
@Table(name="samples")
@PrimaryKeyJoinColumn(name="sampleId")
public class DbSample extends DbAccessionObject implements Sample
{
  static {
    // Runs once at class load and ties the SAMPLE type to this interface and implementation pair.
    ObjectType.SAMPLE.setClasses(Sample.class, DbSample.class);
  }

  private Subject         m_subject;
  /**
   * The date taken is kept as plain text in the sampleDate column; nothing here parses or checks
   * its format.
   */
  private String          m_dateTaken;
  private String          m_cellLine;
  private SortedSet<OntologyTerm>   m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;

  /**
   * Default constructor calls the super constructor specifying the {@link ObjectType} to be SAMPLE.
   */
  public DbSample() {
    super(ObjectType.SAMPLE);
  }

  /**
   * {@inheritDoc}
   */
  @ManyToOne(targetEntity = DbSubject.class, cascade ={CascadeType.MERGE, CascadeType.REFRESH} )
  @JoinColumn(name="subjectId")
  public Subject getSubject()
  {
    return m_subject;
  }

  /**
   * {@inheritDoc}
   */
  public void setSubject(Subject subject)
  {
    m_subject = subject;
  }

  /**
   * {@inheritDoc}
   */
  @Column(name="sampleDate")
  public String getDateTaken()
  {
    return m_dateTaken;
  }

  /**
   * {@inheritDoc}
   */
  public void setDateTaken(String dateTaken)
  {
    m_dateTaken = dateTaken;
  }

  /**
   * {@inheritDoc}
   */
  @Column(name="cellLine")
  public String getCellLine()
  {
    return m_cellLine;
  }

  /**
   * {@inheritDoc}
   */
  public void setCellLine(String cellLine)
  {
    m_cellLine = cellLine;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Sample approve(ApprovalContext context) throws PgkbException
  {
    // A sample the context will not approve yields the current live sample with nothing copied.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    // check the sync and approve the basics
    DbSample live_sample = context.getLiveObject(this, true);
    // Matching versions mean the live sample is already in sync. Example: draft version 4 with
    // live sync version 4 returns at once; draft version 5 continues to the copy.
    if (live_sample.getSyncVersion() == getVersion()) {
      return live_sample;
    }

    // Shared accession fields are approved first, then the sample's own fields are copied onto the
    // live object.
    approveAccessionObject(context, this, live_sample);

    // copy the sample fields
    live_sample.setCellLine(getCellLine());
    live_sample.setDateTaken(getDateTaken());
    // The subject is resolved through the context to its approved counterpart instead of copying
    // the draft reference.
    live_sample.setSubject((Subject)context.getApprovedAccessionObject(getSubject()));
    return live_sample;
  }

  /**
   * {@inheritDoc}
   */
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="ObjectOntologyTermAssoc",
    joinColumns=@JoinColumn(name="accessionId"),
    inverseJoinColumns=@JoinColumn(name="ontologyTermId")   )
  @Sort(type = SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms()
  {
    // Terms join through ObjectOntologyTermAssoc keyed by accessionId; the PERSIST cascade saves
    // new terms with the sample and the set keeps natural order.
    return m_ontologyTerms;
  }

  /**
   * {@inheritDoc}
   */
  void setOntologyTerms(SortedSet<OntologyTerm> terms)
  {
    m_ontologyTerms = terms;
  }

  /**
   * {@inheritDoc}
   */
  public void addOntologyTerm(OntologyTerm term)
  {
    if (term != null) {
      if (m_ontologyTerms == null) {
        m_ontologyTerms = Sets.newTreeSet();
      }
      // The tree set uses natural ordering, so a term comparing equal to one already present is
      // not added twice.
      m_ontologyTerms.add(term);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeOntologyTerm(OntologyTerm term)
  {
    if (m_ontologyTerms != null && term != null) {
      // A null term or a set not yet created makes this a no-op.
      m_ontologyTerms.remove(term);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeAllOntologyTerms()
  {
    if (m_ontologyTerms != null) {
      m_ontologyTerms.clear();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @ManyToMany(targetEntity = CrossReference.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="ObjectXrefAssociations",
    joinColumns=@JoinColumn(name="drameVelAccessionId"),
    inverseJoinColumns=@JoinColumn(name="xrefId"))
  @Sort(type = SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences()
  {
    // The ObjectXrefAssociations join table is keyed by drameVelAccessionId and is shared with the
    // reference sequence and sample set classes.
    return m_crossReferences;
  }

  /**
   * {@inheritDoc}
   */
  void setCrossReferences(SortedSet<CrossReference> crossReferences)
  {
    m_crossReferences = crossReferences;
  }

  /**
   * {@inheritDoc}
   */
  public void addCrossReference(CrossReference xref)
  {
    if (xref != null) {
      if (m_crossReferences == null) {
        m_crossReferences = Sets.newTreeSet();
      }
      // The set is created on first use; a cross reference equal to one already held is not added
      // again.
      m_crossReferences.add(xref);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeCrossReference(CrossReference xref)
  {
    if (m_crossReferences != null && xref != null) {
      m_crossReferences.remove(xref);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeAllCrossReferences()
  {
    if (m_crossReferences != null) {
      m_crossReferences.clear();
    }
  }
}
