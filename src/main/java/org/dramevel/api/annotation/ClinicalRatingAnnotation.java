package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.OntologyTerm;
import org.dramevel.api.RelatedDrugsAware;
import org.dramevel.model.AccessionIdentifier;

/**
 * This interface defines the behaviors of a clinical rating annotation object.
 */
public interface ClinicalRatingAnnotation extends Annotation<ClinicalRatingAnnotation>, RelatedDrugsAware, Comparable<ClinicalRatingAnnotation> {

  /**
   * Gets the clinical annotation this rating applies to.
   */
  ClinicalAnnotation getClinicalAnnotation();

  /**
   * Sets the clinical annotation this rating applies to.
   */
  void setClinicalAnnotation(ClinicalAnnotation clinicalAnnotation);

  /**
   * Gets the variant alleles of this rating; as a set, it keeps an allele added twice only once.
   */
  SortedSet<String> getAlleles();

  /**
   * Add variant alleles for this clinical rating.
   *
   * @param allele allele
   */
  void addAllele(String allele);

  /**
   * Remove variant alleles from this clinical rating.
   *
   * @param allele allele
   */
  void removeAllele(String allele);

  /**
   * Remove all variant alleles from this clinical rating.
   */
  void removeAllAlleles();

  /**
   * Gets the clinical rating as an ontology term.
   */
  OntologyTerm getRating();

  /**
   * Sets the clinical rating.
   *
   * @param rating new rating
   */
  void setRating(OntologyTerm rating);

  /**
   * Gets the target phenotype for this rating.
   *
   * @return phenotype id
   */
  AccessionIdentifier getTarget();

  /**
   * Sets the target phenotype for this rating.
   */
  void setTarget(AccessionIdentifier target);

  /**
   * Gets the target phenotype for this rating.
   *
   * @return phenotype name
   */
  String getTargetPhenotype();

  /**
   * Sets the target phenotype for this rating.
   */
  void setTargetPhenotype(String targetPhenotype);

  /**
   * Gets the annotation notes.
   *
   * @return notes
   */
  String getNotes();

  /**
   * Sets the annotation notes.
   */
  void setNotes(String notes);

  /**
   * Gets the related drug relationship.
   *
   * @return the related drug relationship
   */
  OntologyTerm getRelatedDrugsRelationship();

  /**
   * Sets the related drug relationship.
   */
  void setRelatedDrugsRelationship(OntologyTerm relatedDrugsRelationship);
}
