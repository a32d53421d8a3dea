/*
 * Describes a gene placed on a chromosome strand through GeneticSubsequence. It adds a cytogenetic
 * band and a final band, original Gp start and stop positions, sorted sets of product and OMIM
 * phenotype strings, and a GeneType.
 */
package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface Gene extends AccessionObject, GeneticSubsequence, OntologyTermsAware, CrossReferencesAware, AlternateNamesAware {
  // Gene
  CytogeneticBand getCytogeneticBand();
  void setCytogeneticBand(CytogeneticBand cytogeneticBand);
  CytogeneticBand getFinalCytogeneticBand();
  void setFinalCytogeneticBand(CytogeneticBand finalCytogeneticBand);
  /**
   * The original positions are held beside the inherited current Gp positions, so both values can
   * be kept at once.
   */
  long getOriginalGpStartPosition();
  void setOriginalGpStartPosition(long originalGpStartPosition);
  long getOriginalGpStopPosition();
  void setOriginalGpStopPosition(long originalGpStopPosition);
  SortedSet<String> getProducts();
  void addProduct(String product);
  void removeProduct(String product);
  SortedSet<String> getOmimPhenotypes();
  void addOmimPhenotype(String omimPhenotype);
  void removeOmimPhenotype(String omimPhenotype);

  GeneType getType();
  void setType(GeneType geneType);
}
