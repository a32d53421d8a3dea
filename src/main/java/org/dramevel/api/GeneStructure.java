/*
 * Ties one gene to a sorted set of feature sets, each holding sorted features, and carries
 * ontology terms and cross references.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface GeneStructure extends AccessionObject, OntologyTermsAware, CrossReferencesAware {
  // GeneStructure
  Gene getGene();
  void setGene(Gene gene);
  SortedSet<FeatureSet> getFeatureSets();  
  void addFeatureSet(FeatureSet featureSet);  
  void removeFeatureSet(FeatureSet featureSet);
}
