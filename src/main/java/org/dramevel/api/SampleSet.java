package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface SampleSet extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  /**
   * The set is sorted, so ordering decides which samples count as duplicates.
   */
  SortedSet<org.dramevel.api.Sample> getSamples();

  void addSample(org.dramevel.api.Sample sample);

  void removeSample(org.dramevel.api.Sample sample);

}
