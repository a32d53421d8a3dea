/*
 * An accessioned reference sequence holding sequence content and cross-references. It is linked to
 * its gene and source, is flagged as aligned or not, and keeps its mapping regions and feature
 * sets in sorted sets.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

/**
 * Contains a reference sequence.
 *
 */
public interface ReferenceSequence extends AccessionObject, Sequence, GeneticSubsequence, CrossReferencesAware {

  Gene getGene();
  
  void setGene(Gene gene);

  ReferenceSequenceSource getSequenceSource();
  
  void setSequenceSource(ReferenceSequenceSource sequenceSource);

  boolean isAligned();

  void setAligned(boolean aligned);

  SortedSet<MappingRegion> getMappingRegions();
  
  void addMappingRegion(MappingRegion region);
  
  void removeMappingRegion(MappingRegion region);
  
  void removeAllMappingRegions();

  SortedSet<FeatureSet> getFeatureSets();
  
  void addFeatureSet(FeatureSet fs);
  
  /**
   * Feature sets can be added and removed individually but, unlike mapping regions, have no
   * remove-all.
   */
  void removeFeatureSet(FeatureSet fs);

}
