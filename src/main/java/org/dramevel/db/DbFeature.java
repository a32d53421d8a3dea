/*
 * JPA entity for a feature row that belongs to a FeatureSet, joined by primary key to its
 * accession-object base row. It stores start, stop and reading-frame positions twice, once in
 * coordinate columns and once in gene columns, plus an embedded coordinate system and sorted
 * cross-references. approve copies every one of these fields onto the live feature, and compareTo
 * orders features with FeatureComparator.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Target;
import org.hibernate.annotations.Type;
import org.dramevel.api.CoordinateSystem;
import org.dramevel.api.Feature;
import org.dramevel.api.FeatureSet;
import org.dramevel.api.FeatureType;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.CrossReference;
import org.dramevel.model.ObjectType;
import org.dramevel.util.comparators.FeatureComparator;

@Entity
@Table(name="features")
@PrimaryKeyJoinColumn(name="featureid")
public class DbFeature extends DbAccessionObject implements Feature {
  /**
   * Set by DbFeatureSet when the feature is added to or removed from a set, which keeps the
   * mappedBy="parent" side in step.
   */
  private FeatureSet m_parent;
  private FeatureType m_featureType;
  /**
   * Initialised to an empty DbCoordinateSystem, so the embedded value is non-null until a caller
   * assigns something else.
   */
  private CoordinateSystem m_coordSys = new DbCoordinateSystem();
  /**
   * Every position starts at -1 until its setter is called or the row supplies a value.
   */
  private long m_startPos = -1;
  private long m_stopPos = -1;
  private long m_readingFrameStartPos = -1;
  /**
   * Not stored in any column; it becomes true once setReadingFrameStartPosition is called and is
   * never reset.
   */
  private boolean m_isReadingFrameStartPosSet;
  private long m_gpStartPos = -1;
  private long m_gpStopPos = -1;
  private long m_gpReadingFrameStartPos = -1;

  private SortedSet<CrossReference> m_crossReferences;


  static {
    ObjectType.FEATURE.setClasses(Feature.class, DbFeature.class);
  }


  public DbFeature() {
    super(ObjectType.FEATURE);
  }



  @Override
  @ManyToOne(targetEntity=DbFeatureSet.class)
  @JoinColumn(name="featureSetId")
  public FeatureSet getParent() {
    return m_parent;
  }
  /**
   * Package-private so that only DbFeatureSet's add and remove methods maintain the link.
   */
  void setParent(FeatureSet parent) {
    m_parent = parent;
  }

  @Override
  @Column(name="featureTypeId")
  @Type(type="featureType")
  public FeatureType getType() {
    return m_featureType;
  }
  @Override
  public void setType(FeatureType type) {
    m_featureType = type;
  }

  @Override
  @Embedded
  @Target(DbCoordinateSystem.class)
  public CoordinateSystem getCoordinateSystem() {
    // Mapped as embedded columns in the features table using DbCoordinateSystem as the concrete
    // type.
    return m_coordSys;
  }
  @Override
  public void setCoordinateSystem(CoordinateSystem coordinateSystem) {
    m_coordSys = coordinateSystem;
  }

  @Override
  @Column(name="featureStart_coord")
  public long getStartPosition() {
    return m_startPos;
  }
  @Override
  public void setStartPosition(long pos) {
    m_startPos = pos;
  }

  @Override
  @Column(name="featureStop_coord")
  public long getStopPosition() {
    return m_stopPos;
  }
  @Override
  public void setStopPosition(long pos) {
    m_stopPos = pos;
  }

  @Override
  @Column(name="readingFrameStart_coord")
  public long getReadingFrameStartPosition() {
    return m_readingFrameStartPos;
  }
  @Override
  public void setReadingFrameStartPosition(long pos) {
    m_readingFrameStartPos = pos;
    // Any call marks the position as set, even a call that passes -1.
    m_isReadingFrameStartPosSet = true;
  }
  @Override
  @Transient
  public boolean isReadingFrameStartPosSet() {
    return m_isReadingFrameStartPosSet;
  }

  @Override
  @Column(name="featureStart_gene")
  public long getGpStartPosition() {
    return m_gpStartPos;
  }
  @Override
  public void setGpStartPosition(long pos) {
    m_gpStartPos = pos;
  }

  @Override
  @Column(name="featureStop_gene")
  public long getGpStopPosition() {
    return m_gpStopPos;
  }
  @Override
  public void setGpStopPosition(long pos) {
    m_gpStopPos = pos;
  }

  @Override
  @Column(name="readingFrameStart_gene")
  public long getGpReadingFrameStartPosition() {
    return m_gpReadingFrameStartPos;
  }
  @Override
  public void setGpReadingFrameStartPosition(long pos) {
    m_gpReadingFrameStartPos = pos;
  }



  @Override
  public int compareTo(Object obj) {
    // Identity short-circuits to 0, other features use FeatureComparator, and any other object
    // falls back to the base class ordering.
    if (this == obj) {
      return 0;
    }
    if (obj instanceof Feature) {
      return FeatureComparator.getComparator().compare(this, (Feature)obj);
    }
    return super.compareTo(obj);
  }




  @Override
  public Feature approve(ApprovalContext context) throws PgkbException {
    // When approval is not allowed, the existing live object is returned without any change.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    DbFeature live_feature = context.getLiveObject(this, true);
    // Matching versions mean the live copy is already in sync, so nothing is copied.
    if (live_feature.getSyncVersion() == getVersion()) {
      return live_feature;
    }

    // Base accession data is copied first, then the feature-specific fields below.
    approveAccessionObject(context, this, live_feature);

    // The live feature receives this feature's CoordinateSystem instance itself, as the setter
    // just assigns the reference.
    live_feature.setCoordinateSystem(getCoordinateSystem());
    live_feature.setGpReadingFrameStartPosition(getGpReadingFrameStartPosition());
    live_feature.setGpStartPosition(getGpStartPosition());
    live_feature.setGpStopPosition(getGpStopPosition());
    // This call also sets the live feature's reading-frame flag to true.
    live_feature.setReadingFrameStartPosition(getReadingFrameStartPosition());
    live_feature.setStartPosition(getStartPosition());
    live_feature.setStopPosition(getStopPosition());
    live_feature.setType(getType());
    // The parent is replaced by whatever the context returns for this feature's own parent set.
    live_feature.setParent((FeatureSet)context.getApprovedAccessionObject(m_parent));

    return live_feature;
  }

  @Override
  public String toString() {
    // Shows the type's display name, a space and the accession ID; without a type it falls back to
    // the base string.
    if (m_featureType != null) {
      return m_featureType.getDisplayName() + " " + getAccessionId();
    } else {
      return super.toString();
    }
  }

  /**
   * Same shared ObjectXrefAssociations mapping as DbDrug, keyed by the accession ID.
   */
  @Override
  @ManyToMany(
      targetEntity=CrossReference.class,
      cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
  @JoinTable(name="ObjectXrefAssociations",
      joinColumns={@JoinColumn(name="drameVelAccessionId")},
      inverseJoinColumns={@JoinColumn(name="xrefId")})
  @org.hibernate.annotations.Sort(type=SortType.NATURAL)
  public SortedSet<CrossReference> getCrossReferences() {
    return m_crossReferences;
  }

  void setCrossReferences(SortedSet<CrossReference> crossReferences) {
    m_crossReferences = crossReferences;
  }

  @Override
  public void addCrossReference(CrossReference xref) {
    // Null is ignored, the set is created on first use, and duplicates by natural order are
    // dropped.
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


}
