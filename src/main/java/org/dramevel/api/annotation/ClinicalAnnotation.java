package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.dramevel.api.Clearable;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.RelatedDiseasesAware;
import org.dramevel.api.RelatedDrugsAware;
import org.dramevel.api.RelatedGenesAware;

/**
 * This interface defines the behaviors of a clinical annotation object.
 */
public interface ClinicalAnnotation extends Annotation<ClinicalAnnotation>, PopulationRaceAware, RelatedGenesAware,
    RelatedDrugsAware, RelatedDiseasesAware, Comparable<ClinicalAnnotation>, Clearable {

  /**
   * Gets the location of the variant this clinical annotation is about.
   */
  VariantLocation getLocation();

  /**
   * Sets the location of the variant this clinical annotation is about.
   */
  void setLocation(VariantLocation location);

  /**
   * Gets the allele-phenotype mappings, ordered by AllelePhenotype's compareTo; in a SortedSet,
   * two mappings that compare as equal count as one.
   */
  SortedSet<AllelePhenotype> getAllelePhenotypes();

  /**
   * Associates an allele-phenotype mapping with this ClinicalAnnotation
   *
   * @param allelePhenotype an allele-phenotype mapping
   */
  void addAllelePhenotype(AllelePhenotype allelePhenotype);

  /**
   * Removes an allele-phenotype mapping with this ClinicalAnnotation
   *
   * @param allelePhenotype an allele-phenotype mapping
   */
  void removeAllelePhenotype(AllelePhenotype allelePhenotype);

  /**
   * Removes all the allele-phenotype mappings.
   */
  void removeAllAllelePhenotypes();

  /**
   * Gets the ClinicalAnnotationType values associated with this annotation
   *
   * @return a SortedSet of ClinicalAnnotationType
   */
  SortedSet<ClinicalAnnotationType> getTypes();

  /**
   * Associates a ClinicalAnnotationType with this annotation
   *
   * @param type a ClinicalAnnotationType
   */
  void addType(ClinicalAnnotationType type);

  /**
   * Removes a ClinicalAnnotationType
   *
   * @param type a ClinicalAnnotationType
   */
  void removeType(ClinicalAnnotationType type);

  /**
   * Removes all ClinicalAnnotationType entries.
   */
  void removeAllTypes();

  /**
   * Gets the annotation level of evidence.
   *
   * @return level of evidence.
   */
  OntologyTerm getLevelOfEvidence();

  /**
   * Sets the level of evidence.
   */
  void setLevelOfEvidence(OntologyTerm levelOfEvidence);

  /**
   * Gets the annotation notes.
   *
   * @return annotation notes
   */
  String getInternalNotes();

  /**
   * Sets the annotation notes.
   */
  void setInternalNotes(String internalNotes);

  /**
   * Gets the BasicVariantAnnotations associated with this Clinical annotation.
   *
   * @return a SortedSet of annotations
   */
  SortedSet<BasicVariantAnnotation> getVariantAnnotations();

  /**
   * Associates a BasicVariantAnnotation as evidence to this ClinicalAnnotation
   *
   * @param variantAnnotation a BasicVariantAnnotation
   */
  void addVariantAnnotation(BasicVariantAnnotation variantAnnotation);

  /**
   * Removes the BasicVariantAnnotation as evidence to this Clinical annotation
   *
   * @param variantAnnotation a BasicVariantAnnotation
   */
  void removeVariantAnnotation(BasicVariantAnnotation variantAnnotation);

  /**
   * Removes all the BasicVariantAnnotations associated with this Clinical annotation.
   */
  void removeAllVariantAnnotations();

}
