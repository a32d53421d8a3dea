/*
 * One splice within a splice set. It is linked to a gene structure, holds its features sorted, and
 * is comparable for ordering.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.BasicObject;

public interface Splice extends BasicObject, Comparable {

  /**
   * The parent set can be read here but has no setter.
   */
  SpliceSet getParent();

  GeneStructure getGeneStructure();

  void setGeneStructure(GeneStructure geneStructure);


  SortedSet<Feature> getFeatures();

  void addFeature(Feature feature);

  void removeFeature(Feature feature);


}
