/*
 * A chromosome as an accession object with cross references, a display name, its
 * ChromosomeSequence and a sorted set of its cytogenetic bands.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

/**
 * link the various accessions for a chromosome together
 */
public interface Chromosome extends AccessionObject, CrossReferencesAware {

  String getDisplayName();

  void setDisplayName(String displayName);

  ChromosomeSequence getSequence();

  void setSequence(ChromosomeSequence sequence);

  SortedSet<CytogeneticBand> getCytogeneticBands();

}
