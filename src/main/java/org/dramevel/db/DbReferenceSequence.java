/*
 * Persists a reference sequence as a Hibernate entity joined to its parent sequence row by
 * referenceSequenceId, with the sequence text held in a separate clob table named to the
 * superclass. It links to a chromosome, a gene, feature sets and cross references, and keeps
 * mapping regions in memory because their getter is transient. The add methods create sorted sets
 * lazily, and the mapping-region and feature-set adds also set the child's parent, so a collection
 * may be null until first used. approve copies this draft onto its live counterpart through an
 * ApprovalContext, resolving linked objects to their live versions first.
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
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.api.Chromosome;
import org.dramevel.api.FeatureSet;
import org.dramevel.api.Gene;
import org.dramevel.api.MappingRegion;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.api.ReferenceSequenceSource;
import org.dramevel.api.Strand;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;

/**
 * Reference Sequence DB class.
 * {@inheritDoc}
 */
@Entity
@Table(name="referencesequences")
@PrimaryKeyJoinColumn(name="referenceSequenceId")
public class DbReferenceSequence extends DbSequence implements ReferenceSequence
{
  static {
    // Runs once when the class loads and ties the REFERENCE_SEQUENCE type to this interface and
    // implementation pair.
    ObjectType.REFERENCE_SEQUENCE.setClasses(ReferenceSequence.class, DbReferenceSequence.class);
  }

  /**
   * Clob table and its id and sequence columns, handed unchanged to the superclass constructor.
   */
  private static final String SEQ_TABLE_NAME = "ReferenceSequenceClobs";
  private static final String SEQ_ID_COL_NAME = "referenceSequenceId";
  private static final String SEQ_SEQ_COL_NAME = "sequence";

  private Chromosome      m_chromosome;
  /**
   * A new object starts on the PLUS strand with source GENOMIC, and its Golden Path positions stay
   * at -1 until a setter assigns them.
   */
  private Strand          m_strand = Strand.PLUS;
  private long            m_gpStartPos = -1;
  private long            m_gpStopPos = -1;
  private Gene            m_gene;
  private boolean         m_isAligned;
  private ReferenceSequenceSource   m_sequenceSource = ReferenceSequenceSource.GENOMIC;
  /**
   * These sets stay null until the first add or until Hibernate or a package setter supplies them,
   * so callers of the getters must handle null.
   */
  private SortedSet<MappingRegion>  m_mappingRegions;
  private SortedSet<FeatureSet>     m_featureSets;
  private SortedSet<CrossReference> m_crossReferences;

  /**
   * Default constructor, calls the super constructor specifying the {@link ObjectType}, the name
   * of the table that contains the clobs for the reference sequences, the name of the column that
   * has the id and sequence of the reference sequence.
   */
  public DbReferenceSequence() {
    super(ObjectType.REFERENCE_SEQUENCE, SEQ_TABLE_NAME, SEQ_ID_COL_NAME, SEQ_SEQ_COL_NAME);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @ManyToOne(targetEntity = DbChromosome.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="chromosomeId")
  public Chromosome getChromosome()
  {
    return m_chromosome;
  }

  /**
   * {@inheritDoc}
   */
  public void setChromosome(Chromosome chromosome)
  {
    m_chromosome = chromosome;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name="strand")
  @Type(type="strand")
  public Strand getStrand()
  {
    return m_strand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStrand(Strand strand)
  {
    m_strand = strand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name="gpStartPosition")
  public long getGpStartPosition()
  {
    return m_gpStartPos;
  }

  /**
   * {@inheritDoc}
   */
  public void setGpStartPosition(long pos)
  {
    m_gpStartPos = pos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name="gpStopPosition")
  public long getGpStopPosition()
  {
    return m_gpStopPos;
  }

  /**
   * {@inheritDoc}
   */
  public void setGpStopPosition(long pos)
  {
    m_gpStopPos = pos;
  }

  /**
   * {@inheritDoc}
   */
  @ManyToOne(targetEntity = DbGene.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name="geneId")
  public Gene getGene()
  {
    return m_gene;
  }

  /**
   * {@inheritDoc}
   */
  public void setGene(Gene gene)
  {
    // The current gene is kept when both old and new are non-null and share an accession id; a
    // null on either side always assigns. Example: current accession X and new accession X leaves
    // the field unchanged, new accession Y replaces it, and a null argument sets it to null.
    if (m_gene == null || gene == null || !m_gene.getAccessionId().equals(gene.getAccessionId())) {
      m_gene = gene;
    }
  }

  /**
   * {@inheritDoc}
   * @see ReferenceSequenceSource
   */
  @Column(name="referenceSequenceSourceId")
  @Type(type="referenceSequenceSource")
  public ReferenceSequenceSource getSequenceSource()
  {
    return m_sequenceSource;
  }

  /**
   * {@inheritDoc}
   * @see ReferenceSequenceSource
   */
  public void setSequenceSource(ReferenceSequenceSource source)
  {
    m_sequenceSource = source;
  }

  /**
   * {@inheritDoc}
   */
  @Column(name="isAligned")
  public boolean isAligned()
  {
    return m_isAligned;
  }

  /**
   * {@inheritDoc}
   */
  public void setAligned(boolean aligned)
  {
    m_isAligned = aligned;
  }

  /**
   * {@inheritDoc}
   */
  @Transient
  public SortedSet<MappingRegion> getMappingRegions()
  {
    // Marked transient, so Hibernate does not map this property and these regions are not loaded
    // or stored through it.
    return m_mappingRegions;
  }

  /**
   * {@inheritDoc}
   */
  void setMappingRegions(SortedSet<MappingRegion> regions)
  {
    m_mappingRegions = regions;
  }

  /**
   * {@inheritDoc}
   */
  public void addMappingRegion(MappingRegion region)
  {
    // A null region is ignored. The region must be a DbMappingRegion or the cast throws; its
    // parent is set before the add, so it is set even when the tree set already holds an equal
    // region and keeps the old one.
    if (region != null) {
      if (m_mappingRegions == null) {
        m_mappingRegions = Sets.newTreeSet();
      }
      ((DbMappingRegion)region).setParent(this);
      m_mappingRegions.add(region);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeMappingRegion(MappingRegion region)
  {
    if (region != null) {
      if (m_mappingRegions != null) {
        // The parent is cleared only when the set really held the region, so a region belonging to
        // another sequence keeps its parent.
        if (m_mappingRegions.remove(region)) {
          ((DbMappingRegion)region).setParent(null);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeAllMappingRegions()
  {
    if (m_mappingRegions != null) {
      // Clearing the set leaves each region's parent as it was, whereas removeMappingRegion clears
      // it.
      m_mappingRegions.clear();
    }
  }

  /**
   * {@inheritDoc}
   */
  @OneToMany(targetEntity = DbFeatureSet.class, cascade = {CascadeType.MERGE, CascadeType.REFRESH}, mappedBy = "parent")
  @Sort(type = SortType.NATURAL)
  public SortedSet<FeatureSet> getFeatureSets() {
    // Because the relation is mappedBy parent, the feature set's parent field owns the link, which
    // is why addFeatureSet sets the parent before adding.
    return m_featureSets;
  }

  /**
   * {@inheritDoc}
   */
  void setFeatureSets(SortedSet<FeatureSet> sets) {
    m_featureSets = sets;
  }

  /**
   * {@inheritDoc}
   */
  public void addFeatureSet(FeatureSet set) {
    // Same lazy creation and parent linking as addMappingRegion; the argument must be a
    // DbFeatureSet for the cast to succeed.
    if (set != null) {
      if (m_featureSets == null) {
        m_featureSets = Sets.newTreeSet();
      }
      ((DbFeatureSet)set).setParent(this);
      m_featureSets.add(set);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeFeatureSet(FeatureSet featureSet)
  {
    if (featureSet != null) {
      if (m_featureSets != null) {
        if (m_featureSets.remove(featureSet)) {
          ((DbFeatureSet)featureSet).setParent(null);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public ReferenceSequence approve(ApprovalContext context) throws PgkbException
  {
    // A draft the context will not approve yields the current live object with nothing copied.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    // Ensure that any required objects are in live
    if (m_gene != null) {
      // The gene must exist in live before the live reference sequence can point at it.
      ensureExistenceInLive(context, ObjectType.GENE, m_gene);
    }

    // check the sync and approve the basics
    DbReferenceSequence liveRefSeq = context.getLiveObject(this, true);
    // A live copy whose sync version equals this draft's version already reflects it and is
    // returned as is. Example: draft version 5 with live sync version 5 returns early, while draft
    // version 6 goes through the full copy.
    if (liveRefSeq.getSyncVersion() == getVersion()) {
      return liveRefSeq;
    }

    approveAccessionObject(context, this, liveRefSeq);

    // a new live object also needs the sequence
    if (liveRefSeq.getVersion() < 0) {
      // Only a live object with a negative version receives the sequence text; an existing live
      // object keeps its own sequence.
      approveSequence(this, liveRefSeq);
    }

    // The draft chromosome is resolved through the context before assignment instead of being set
    // directly on the live object.
    liveRefSeq.setChromosome((Chromosome)context.getApprovedAccessionObject(getChromosome()));

    // approve feature sets
    ApproveUtils.approveAccessionObjectCollection(context, this, liveRefSeq, "featureSets", FeatureSet.class);

    // Going through setGene means an approved gene with the same accession id as the live one
    // leaves the live reference in place.
    liveRefSeq.setGene((Gene)context.getApprovedAccessionObject(getGene()));

    liveRefSeq.setAligned(isAligned());
    liveRefSeq.setGpStartPosition(getGpStartPosition());
    liveRefSeq.setGpStopPosition(getGpStopPosition());
    liveRefSeq.setStrand(getStrand());

    // approve mapping regions
    if ((getMappingRegions() == null || getMappingRegions().isEmpty()) &&
        (liveRefSeq.getMappingRegions() == null || liveRefSeq.getMappingRegions().isEmpty()))
    {
      // no old or new - do nothing
    }
    else if ((getMappingRegions() != null && !getMappingRegions().isEmpty()))
    {
      // Draft regions replace the live set completely: each existing live region is removed,
      // clearing its parent, then every draft region is matched to a live copy or, when the lookup
      // throws, to a new region carrying the same id.
      MappingRegion live_mr;
      if (liveRefSeq.getMappingRegions() != null) {
        // due to concurrent modification, need to make a copy and process that
        SortedSet<MappingRegion> set = Sets.newTreeSet();
        // Iterating a copy avoids a ConcurrentModificationException, since removeMappingRegion
        // changes the live set being walked.
        set.addAll(liveRefSeq.getMappingRegions());
        for (MappingRegion mr : set) {
          liveRefSeq.removeMappingRegion(mr);
        }
      }
      for (MappingRegion mr : getMappingRegions()) {
        try {
          live_mr = (MappingRegion)context.getLiveBasicObject(mr, DbMappingRegion.class);
        }
        catch (PgkbException ex) {
          live_mr = new DbMappingRegion();
          live_mr.setId(mr.getId());
        }
        // Positions and type are copied before the add, so the tree set orders the live region by
        // its final values.
        live_mr.setGpStartPosition(mr.getGpStartPosition());
        live_mr.setGpStopPosition(mr.getGpStopPosition());
        live_mr.setStartPosition(mr.getStartPosition());
        live_mr.setStopPosition(mr.getStopPosition());
        live_mr.setType(mr.getType());
        liveRefSeq.addMappingRegion(live_mr);
      }
    }
    else {
      // getMappingRegions() is empty and liveRefSeq.getMappingRegions() is not
      // due to concurrent modification, need to make a copy and process that
      SortedSet<MappingRegion> set = Sets.newTreeSet();
      // The draft has no regions but live does, so every live region is removed through the same
      // copy-then-remove loop.
      set.addAll(liveRefSeq.getMappingRegions());
      for (MappingRegion mr : set) {
        liveRefSeq.removeMappingRegion(mr);
      }
    }

    liveRefSeq.setSequenceSource(getSequenceSource());

    return liveRefSeq;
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
    // The PERSIST cascade saves new cross references together with this sequence, and the set is
    // kept in natural order.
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
        // Unlike mapping regions, cross references get no parent link; a null argument is ignored.
        m_crossReferences = Sets.newTreeSet();
      }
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
