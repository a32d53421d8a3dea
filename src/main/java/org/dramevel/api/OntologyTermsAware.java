package org.dramevel.api;

import java.util.SortedSet;

/**
 * This interface ensures that implementing objects can contain ontology terms.
 *
 */
public interface OntologyTermsAware {

  /**
   * The {@link SortedSet} of all {@link OntologyTerm} objects contained in this object.
   *
   * @return a never null {@link SortedSet}
   */
  SortedSet<OntologyTerm> getOntologyTerms();


  /**
   * Add an {@link OntologyTerm} object to this object.
   *
   * @param ontologyTerm the {@link OntologyTerm} object to add
   */
  void addOntologyTerm(OntologyTerm ontologyTerm);


  /**
   * Remove an {@link OntologyTerm} object from this object.
   *
   * @param ontologyTerm the {@link OntologyTerm} object to remove
   */
  void removeOntologyTerm(OntologyTerm ontologyTerm);


  /**
   * Remove all {@link OntologyTerm} objects from this object.
   */
  void removeAllOntologyTerms();

}
