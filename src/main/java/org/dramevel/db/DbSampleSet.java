/*
 * Persists a set of samples, linked many-to-many through SampleSetSamples, plus ontology terms and
 * cross references, each created lazily as a sorted set by the first add. approve copies this
 * draft set onto its live counterpart and rebuilds the live membership from the draft's samples.
 * Any member sample with no live copy, or whose live copy's sync version differs from the draft's
 * version, is approved along the way. A sample set approval can therefore approve sample rows as a
 * side effect.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.Sample;
import org.dramevel.api.SampleSet;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

/**
 * DB implementation of {@link SampleSet}.
 * {@inheritDoc}
 */
@Entity
@Table(name="SampleSets")
@PrimaryKeyJoinColumn(name="sampleSetId")
public class DbSampleSet extends DbAccessionObject implements SampleSet
{
  static {
    // Runs once at class load and ties the SAMPLE_SET type to this interface and implementation
    // pair.
    ObjectType.SAMPLE_SET.setClasses(SampleSet.class, DbSampleSet.class);
  }

  /**
   * Null until the first add, until Hibernate supplies the set, or again after approve drops the
   * live membership.
   */
  private SortedSet<Sample>         m_samples;
  private SortedSet<OntologyTerm>   m_ontologyTerms;
  private SortedSet<CrossReference> m_crossReferences;

  /**
   * Default constructor calls the super constructor specifying the objectType to be SAMPLE_SET.
   */
  public DbSampleSet() {
    super(ObjectType.SAMPLE_SET);
  }

  /**
   * {@inheritDoc}
   */
  @ManyToMany(targetEntity = DbSample.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="SampleSetSamples",
    joinColumns=@JoinColumn(name="sampleSetId"),
    inverseJoinColumns=@JoinColumn(name="sampleId") )
  @Sort(type = SortType.NATURAL)
  public SortedSet<Sample> getSamples()
  {
    // The PERSIST and MERGE cascades let new or changed member samples be saved together with the
    // set.
    return m_samples;
  }

  /**
   * {@inheritDoc}
   */
  void setSamples(SortedSet<Sample> samples)
  {
    m_samples = samples;
  }

  /**
   * {@inheritDoc}
   */
  public void addSample(Sample sample)
  {
    if (sample != null) {
      if (m_samples == null) {
        // The set is rebuilt here when approve has dropped it with setSamples(null) and then adds
        // the first live sample.
        m_samples = Sets.newTreeSet();
      }
      m_samples.add(sample);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeSample(Sample sample)
  {
    if (sample != null && m_samples != null) {
      m_samples.remove(sample);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SampleSet approve(ApprovalContext context) throws PgkbException
  {
    // A set the context will not approve yields the current live set with nothing copied.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    // check the sync and approve the basics
    DbSampleSet live_sampleSet = context.getLiveObject(this, true);
    // Example: draft version 3 with live sync version 3 means the live set is current and is
    // returned unchanged.
    if (live_sampleSet.getSyncVersion() == getVersion()) {
      return live_sampleSet;
    }

    // Shared accession fields are approved before membership is rebuilt.
    approveAccessionObject(context, this, live_sampleSet);

    // approve samples
    if ((getSamples() == null || getSamples().isEmpty()) &&
        (live_sampleSet.getSamples() == null || live_sampleSet.getSamples().isEmpty()))
    {
      // no old or new - do nothing
    }
    else if ((getSamples() != null && !getSamples().isEmpty()))
    {
      // Draft samples replace the live membership completely: the live set is dropped and each
      // draft sample is looked up in the live Hibernate session by its accession id. When the
      // draft has no samples but live does, the final branch drops the live membership in the same
      // way.
      int liveSampleVersion;

      // rebuild the live sample set from scratch
      live_sampleSet.setSamples(null);
      for (Sample s : getSamples()) {
        try {
          // A null lookup result means no live sample exists yet, so the draft sample is approved
          // and the live object it returns is added instead.
          DbSample live_sample = (DbSample)context.getLiveHibernateSession().get(DbSample.class, s.getAccessionId());
          if (live_sample == null) {
            // the live object didn't exist, need to approve the s and add it
            live_sampleSet.addSample(((DbSample)s).approve(context));
            continue;
          }
          // The existing live sample joins the set first, then its version is checked.
          live_sampleSet.addSample(live_sample);
          liveSampleVersion = live_sample.getSyncVersion();
          // Example: a draft sample at version 7 whose live copy has sync version 6 is approved to
          // bring the live copy up to date; equal versions skip the approval.
          if (liveSampleVersion != s.getVersion()) {
            // the sample version is not the right one, target sample needs to be approved
            ((DbSample)s).approve(context);
          }
        }
        catch (PgkbException ex) {
          // the live object didn't exist, need to approve the s and add it
          Sample live_sample = ((DbSample)s).approve(context);
          // A failed lookup is handled like a missing live sample: approve the draft and add what
          // it returns.
          live_sampleSet.addSample(live_sample);
        }
      }
    }
    else {
      // getSamples() is empty and live_sampleSet.getSamples() is not
      live_sampleSet.setSamples(null);
    }
    return live_sampleSet;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @ManyToMany(targetEntity = DbOntologyTerm.class, cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="ObjectOntologyTermAssoc",
    joinColumns=@JoinColumn(name="accessionId"),
    inverseJoinColumns=@JoinColumn(name="ontologyTermId")   )
  @Sort(type = SortType.NATURAL)
  public SortedSet<OntologyTerm> getOntologyTerms()
  {
    // Terms join through ObjectOntologyTermAssoc keyed by accessionId and are kept in natural
    // order; PERSIST saves new terms with the set.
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
      // The tree set is created on first use; a term comparing equal to one already held is not
      // added again.
      m_ontologyTerms.add(term);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeOntologyTerm(OntologyTerm term)
  {
    if (term != null && m_ontologyTerms != null) {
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
    // Cross references are kept in natural order and saved with the set through the PERSIST
    // cascade.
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
      // The set is created on first use; an equal cross reference already present is not added
      // twice.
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
