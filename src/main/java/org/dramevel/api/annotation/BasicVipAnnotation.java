package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.EvidenceAware;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;

/**
 * Defines the behavior of a Very Important Pharmacogene annotation.
 *
 * @param <T> the stored annotation type
 */
public interface BasicVipAnnotation<T extends BasicVipAnnotation> extends Annotation<T>, EvidenceAware {

  /**
   * Gets the gene this VIP annotation describes, held as an accession identifier rather than a
   * gene object.
   */
  AccessionIdentifier getGene();

  /**
   * Sets the gene this VIP annotation describes, as an accession identifier.
   */
  void setGene(AccessionIdentifier gene);

  /**
   * Gets the description of this VIP annotation.
   */
  String getDescription();

  /**
   * Sets the description of this VIP annotation.
   */
  void setDescription(String description);

  /**
   * Gets the HTML-formatted description of this VIP annotation.
   */
  String getDescriptionHtml();

  /**
   * Sets the HTML-formatted description of this VIP annotation.
   */
  void setDescriptionHtml(String descriptionHtml);

  /**
   * Gets the annotation appendix.
   */
  String getAppendix();

  /**
   * Sets the annotation appendix.
   */
  void setAppendix(String appendix);

  /**
   * Gets the HTML-encoded annotation appendix.
   */
  String getAppendixHtml();

  /**
   * Sets the HTML-formatted annotation appendix.
   */
  void setAppendixHtml(String appendixHtml);

  /**
   * Gets the key PMIDS for this VIP annotation.
   */
  SortedSet<CrossReference> getKeyPmids();

  /**
   * Adds a key PMID to this VIP annotation.
   */
  void addKeyPmid(CrossReference key);

  /**
   * Sets the key PMIDS for this VIP annotation.
   */
  void setKeyPmids(SortedSet<CrossReference> keys);

  /**
   * Removes a key PMID from this VIP annotation.
   */
  void removeKeyPmid(CrossReference key);

  /**
   * Removes all the key PMIDs for this VIP annotation.
   */
  void removeAllKeyPmids();

  /**
   * Gets phenotype data sets for this VIP annotation.
   */
  SortedSet<AccessionIdentifier> getPhenotypeDatasets();

  /**
   * Sets phenotype data sets for this VIP annotation.
   */
  void setPhenotypeDatasets(SortedSet<AccessionIdentifier> phenotypes);

  /**
   * Adds a phenotype data set to this VIP annotation.
   */
  void addPhenotypeDataset(AccessionIdentifier key);

  /**
   * Removes a phenotype data set from this VIP annotation.
   */
  void removePhenotypeDataset(AccessionIdentifier key);

  /**
   * Removes all the phenotype data sets for this VIP annotation.
   */
  void removeAllPhenotypeDataset();
}
