/*
 * Groups samples into a sorted set. The set carries its own accession, ontology terms and
 * cross-references.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface SampleSet extends AccessionObject, OntologyTermsAware, CrossReferencesAware {

  SortedSet<Sample> getSamples();

  void addSample(Sample sample);

  void removeSample(Sample sample);

}
