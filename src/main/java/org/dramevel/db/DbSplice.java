/*
 * Holds one splice: a back-reference to its owning splice set, an optional gene structure, and a
 * sorted set of exon features. The owning set assigns the parent through the package-private
 * setter. Set the gene structure before adding features, because the membership check in
 * addFeature runs only while a gene structure is present. Approval builds a live copy, points it
 * at the approved gene structure and carries the features across.
 */
package org.dramevel.db;

import java.util.SortedSet;
import java.util.TreeSet;

import org.dramevel.api.Feature;
import org.dramevel.api.FeatureSet;
import org.dramevel.api.FeatureType;
import org.dramevel.api.GeneStructure;
import org.dramevel.api.Splice;
import org.dramevel.api.SpliceSet;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.BasicObject;
import org.dramevel.util.comparators.BasicObjectComparator;

public class DbSplice extends AbstractBasicObject implements Splice, ApprovableBasicObject {

  private SpliceSet m_parent;
  private GeneStructure m_geneStructure;
  private SortedSet<Feature> m_features;


  @Override
  public SpliceSet getParent() {

    return m_parent;
  }


  void setParent(SpliceSet parent) {

    m_parent = parent;
  }


  @Override
  public GeneStructure getGeneStructure() {

    return m_geneStructure;
  }


  @Override
  public void setGeneStructure(GeneStructure geneStructure) {

    m_geneStructure = geneStructure;
  }


  @Override
  public SortedSet<Feature> getFeatures() {

    return m_features;
  }


  void setFeatures(SortedSet<Feature> features) {

    m_features = features;
  }


  /**
   * Null is ignored. Only EXON features are accepted. While a gene structure is set, the feature
   * must appear in at least one of its feature sets, or IllegalArgumentException is thrown; with
   * no gene structure any exon is taken. The lazily made TreeSet uses natural ordering, so a
   * feature that compares equal to one already present is not added twice.
   */
  @Override
  public void addFeature(Feature feature) {

    if (feature != null) {
      if (feature.getType() != FeatureType.EXON) {
        throw new IllegalArgumentException("Feature is not an exon");
      }
      // check that the feature is in the gene structure
      if (m_geneStructure != null) {
        boolean bFoundFeature = false;
        if (m_geneStructure.getFeatureSets() != null && !m_geneStructure.getFeatureSets().isEmpty()) {
          for (FeatureSet fs : m_geneStructure.getFeatureSets()) {
            if (fs.getFeatures() != null && fs.getFeatures().contains(feature)) {
              bFoundFeature = true;
              break;
            }
          }
        }
        if (!bFoundFeature) {
          throw new IllegalArgumentException("Feature is not in gene structure");
        }
      }
      if (m_features == null) {
        m_features = new TreeSet<>();
      }
      m_features.add(feature);
    }
  }


  @Override
  public void removeFeature(Feature feature) {

    if (feature != null && m_features != null) {
      m_features.remove(feature);
    }
  }


  /**
   * Implementation of the {@link Comparable} interface.
   *
   * @param obj the object to compare to
   * @return a negative number (less than), 0 (equal to), or a positive number (greater than)
   */
  @Override
  public int compareTo(Object obj) {

    // Other Splice objects are ordered by the shared BasicObjectComparator; any other object,
    // including null, yields -1.
    if (this == obj) {
      return 0;
    }
    if (obj instanceof Splice) {
      return BasicObjectComparator.getComparator().compare(this, (BasicObject) obj);
    }
    return -1;
  }


  @Override
  public Splice approve(ApprovalContext context) throws PgkbException {

    if (!context.isApprovable(this)) {
      return context.getLiveBasicObject(this);
    }

    // Registers the live copy with the context before its gene structure and features are
    // resolved.
    Splice liveObj = (Splice) context.getLiveBasicObject(this, DbSplice.class);
    context.addApproved(liveObj);

    liveObj.setGeneStructure((GeneStructure)context.getApprovedAccessionObject(getGeneStructure()));

    ApproveUtils.approveAccessionObjectCollection(context, this, liveObj, "features", Feature.class);

    return liveObj;
  }
}
