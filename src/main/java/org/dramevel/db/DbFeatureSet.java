/*
 * JPA entity for a feature set, which belongs to a ReferenceSequence and owns a sorted collection
 * of features. addFeature and removeFeature keep each feature's parent link in step with the
 * collection, which cascades all operations and deletes orphans. approve copies the base data and
 * then the feature collection onto the live set through ApproveUtils.
 */
package org.dramevel.db;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.hibernate.annotations.SortType;
import org.dramevel.api.Feature;
import org.dramevel.api.FeatureSet;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.ObjectType;

@Entity
@Table(name="featuresets")
@PrimaryKeyJoinColumn(name="featuresetid")
public class DbFeatureSet extends DbAccessionObject implements FeatureSet {
  /**
   * Many-to-one link to the owning reference sequence via referenceSequenceId.
   */
  private ReferenceSequence m_parent;
  private SortedSet<Feature> m_features;


  static {
    ObjectType.FEATURE_SET.setClasses(FeatureSet.class, DbFeatureSet.class);
  }


  public DbFeatureSet() {
    super(ObjectType.FEATURE_SET);
  }



  @Override
  @ManyToOne(targetEntity=DbReferenceSequence.class)
  @JoinColumn(name="referenceSequenceId")
  public ReferenceSequence getParent() {
    return m_parent;
  }

  void setParent(ReferenceSequence parent) {
    m_parent = parent;
  }

  @Override
  @OneToMany(targetEntity=DbFeature.class, mappedBy="parent", cascade=CascadeType.ALL, orphanRemoval=true)
  @org.hibernate.annotations.Cascade(org.hibernate.annotations.CascadeType.ALL)
  @org.hibernate.annotations.Sort(type=SortType.NATURAL)
  public SortedSet<Feature> getFeatures() {
    return m_features;
  }
  void setFeatures(SortedSet<Feature> features) {
    m_features = features;
  }
  @Override
  public void addFeature(Feature feature) {
    // Each feature must be a DbFeature, because it is cast so its parent can be set before it
    // joins the set.
    if (feature != null) {
      if (m_features == null) {
        m_features = Sets.newTreeSet();
      }
      ((DbFeature)feature).setParent(this);
      m_features.add(feature);
    }
  }
  @Override
  public void removeFeature(Feature feature) {
    if (feature != null && m_features != null) {
      // The parent is cleared only when the feature was actually a member, so removing a feature
      // from another set leaves its parent alone.
      if (m_features.remove(feature)) {
        ((DbFeature)feature).setParent(null);
      }
    }
  }




  @Override
  public FeatureSet approve(ApprovalContext context) throws PgkbException {
    // Without approval rights the current live object is returned unchanged.
    if (!context.isApprovable(this)) {
      return context.getLiveObject(this);
    }

    DbFeatureSet live_featureSet = context.getLiveObject(this, true);
    // An equal sync version means the live set is already current.
    if (live_featureSet.getSyncVersion() == getVersion()) {
      return live_featureSet;
    }

    approveAccessionObject(context, this, live_featureSet);

    // After the base data is copied, the child features go to ApproveUtils, named by the features
    // property and typed as Feature.
    ApproveUtils.approveAccessionObjectCollection(context, this, live_featureSet, "features", Feature.class);

    return live_featureSet;
  }

}
