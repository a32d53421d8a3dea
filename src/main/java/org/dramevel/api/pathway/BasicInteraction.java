/*
 * Common contract for pathway interactions: an ontology-typed kind, a classification and a sorted
 * set of participant identifiers.
 */
package org.dramevel.api.pathway;

import java.util.SortedSet;

import org.dramevel.api.OntologyTerm;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AccessionIdentifier;

public interface BasicInteraction extends Process {

  OntologyTerm getInteractionType();
  void setInteractionType(OntologyTerm interactionType);

  InteractionClassification getInteractionClassification();
  /**
   * Declared to throw PgkbException, so callers must be ready for a classification to be refused.
   */
  void setInteractionClassification(InteractionClassification interactionClassification) throws PgkbException;

  SortedSet<AccessionIdentifier> getParticipants();
}
