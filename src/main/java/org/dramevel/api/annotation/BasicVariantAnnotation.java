package org.dramevel.api.annotation;

import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.api.Approvable;
import org.dramevel.api.KnowledgeCategoryAware;
import org.dramevel.api.OntologyTerm;
import org.dramevel.api.RelatedDrugsAware;

/**
 * Defines the behavior of a basic variant annotation.
 */
public interface BasicVariantAnnotation<T extends BasicVariantAnnotation> extends Annotation<T>, KnowledgeCategoryAware,
    Approvable<T>, RelatedDrugsAware {

  /**
   * Gets the location of the variant this annotation is about.
   */
  VariantLocation getLocation();

  void setLocation(VariantLocation location);

  /**
   * The literature id is a primitive long, so it is never null.
   */
  long getLiteratureId();

  void setLiteratureId(long literatureId);

  /**
   * Gets the data type (genetic, in-vitro) of this annotation.
   *
   * @return VariantDataType of this annotation.
   */
  VariantDataType getVariantDataType();


  /**
   * Gets the significance of this annotation as an ontology term.
   */
  OntologyTerm getSignificance();

  /**
   * Sets the significance of this annotation.
   */
  void setSignificance(OntologyTerm significance);

  /**
   * Gets the secondary category of this annotation as an ontology term.
   */
  OntologyTerm getSecondaryCat();

  /**
   * Sets the secondary category of this annotation.
   */
  void setSecondaryCat(OntologyTerm secondaryCat);

  /**
   * Gets the description. getSentence keeps what updateSentence last generated, so a new
   * description shows there only after that call.
   */
  String getDescription();

  void setDescription(String description);

  /**
   * Gets the sentence annotation previously generated from the description, study parameters, and other ontology items.
   */
  String getSentence();

  /**
   * Sets the sentence annotation generated from the description, study parameters, and other ontology items.
   */
  void setSentence(String sentence);

  /**
   * Generate the sentence annotation from the description, study parameters, and other ontology items.
   *
   * @param session hibernate session
   */
  void updateSentence(Session session);

  /**
   * Gets the study parameters for this annotation.
   */
  SortedSet<StudyParameters> getStudyParameters();

  /**
   * Adds a study parameters entry to this annotation.
   */
  void addStudyParameters(StudyParameters param);

  /**
   * Removes a study parameters entry from this annotation.
   */
  void removeStudyParameters(StudyParameters param);

  /**
   * Removes all the study parameters entries from this annotation.
   */
  void removeAllStudyParameters();

  /**
   * Gets the allele/genotype for this annotation.
   *
   * @return the allele/genotype
   */
  String getAlleleGenotype();

  /**
   * Sets the allele/genotype for this annotation.
   *
   * @param alleleGenotype allele/genotype
   */
  void setAlleleGenotype(String alleleGenotype);

  /**
   * Gets the association of this annotation as an ontology term.
   */
  OntologyTerm getAssociation();

  /**
   * Sets the association of this annotation.
   *
   * @param association new association
   */
  void setAssociation(OntologyTerm association);

  /**
   * Gets the polarity of this annotation as an ontology term.
   */
  OntologyTerm getPolarity();

  /**
   * Sets the polarity of this annotation.
   */
  void setPolarity(OntologyTerm polarity);

  /**
   * Gets the first set of connecting words as an ontology term.
   */
  OntologyTerm getConnWords1();

  /**
   * Sets the first set of connecting words of this annotation.
   */
  void setConnWords1(OntologyTerm connWords1);

  /**
   * Gets the drug connector words as an ontology term.
   */
  OntologyTerm getDrugsConnWord();

  /**
   * Sets the drug connector words of this annotation.
   *
   * @param drugsConnWord drug connector words
   */
  void setDrugsConnWord(OntologyTerm drugsConnWord);

  /**
   * Gets the comparison attribute for this annotation.
   *
   * @return the comparison
   */
  String getComparison();

  /**
   * Sets the comparison for this annotation.
   *
   * @param comparison new comparison
   */
  void setComparison(String comparison);

}
