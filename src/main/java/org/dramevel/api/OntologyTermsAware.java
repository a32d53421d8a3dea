package org.dramevel.api;

import java.util.SortedSet;

/**
 * This interface ensures that implementing objects can contain ontology terms.
 *
 */
public interface OntologyTermsAware {

  /**
   * The {@link SortedSet} of all {@link org.dramevel.api.OntologyTerm} objects contained in this object.
   *
   * @return a never null {@link SortedSet}
   */
  SortedSet<org.dramevel.api.OntologyTerm> getOntologyTerms();


  /**
   * Add an {@link org.dramevel.api.OntologyTerm} object to this object.
   *
   * @param ontologyTerm the {@link org.dramevel.api.OntologyTerm} object to add
   */
  void addOntologyTerm(org.dramevel.api.OntologyTerm ontologyTerm);


  /**
   * Remove an {@link org.dramevel.api.OntologyTerm} object from this object.
   *
   * @param ontologyTerm the {@link org.dramevel.api.OntologyTerm} object to remove
   */
  void removeOntologyTerm(org.dramevel.api.OntologyTerm ontologyTerm);


  /**
   * Remove all {@link org.dramevel.api.OntologyTerm} objects from this object.
   */
  void removeAllOntologyTerms();

}
