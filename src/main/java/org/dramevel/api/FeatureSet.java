/*
 * Groups features under one reference sequence as a sorted set, changed only through add and
 * remove.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;

public interface FeatureSet extends AccessionObject {
  ReferenceSequence getParent();
  SortedSet<Feature> getFeatures();
  void addFeature(Feature feature);
  void removeFeature(Feature feature);
}
