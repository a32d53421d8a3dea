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

  /**
   * Alignment is a plain flag, set apart from the mapping regions below.
   */
  boolean isAligned();

  void setAligned(boolean aligned);

  /**
   * These sets are sorted, so element ordering decides both iteration order and which entries
   * count as duplicates.
   */
  SortedSet<org.dramevel.api.MappingRegion> getMappingRegions();
  
  void addMappingRegion(org.dramevel.api.MappingRegion region);
  
  void removeMappingRegion(org.dramevel.api.MappingRegion region);
  
  void removeAllMappingRegions();

  SortedSet<org.dramevel.api.FeatureSet> getFeatureSets();
  
  void addFeatureSet(org.dramevel.api.FeatureSet fs);
  
  void removeFeatureSet(org.dramevel.api.FeatureSet fs);

}
