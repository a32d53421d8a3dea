package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.BasicObject;
import org.dramevel.model.VersionAware;

/**
 * Parents and children are held in SortedSets, so compareTo decides both their order and which
 * terms count as duplicates.
 */
public interface OntologyTerm extends BasicObject, VersionAware, Comparable<OntologyTerm> {

  /**
   * The id from the external ontology.
   */
  String getOntologyId();

  void setOntologyId(String ontologyId);

  OntologyResource getResource();
  /**
   * IllegalStateException is unchecked, so declaring it only warns callers that an implementation
   * may refuse the change.
   */
  void setResource(OntologyResource resource) throws IllegalStateException;

  /**
   * The term itself in human-readable format.
   */
  String getTerm();

  void setTerm(String term) throws IllegalStateException;

  String getDescription();

  void setDescription(String description);

  SortedSet<OntologyTerm> getParents();

  SortedSet<OntologyTerm> getChildren();

  /**
   * Add a child term. This is optional functionality and can only be used if the
   * concrete implementation supports it.
   */
  void addChild(OntologyTerm child);

  /**
   * Remove a child term. This is optional functionality and can only be used if the
   * concrete implementation supports it.
   */
  void removeChild(OntologyTerm child);

  /**
   * Remove all child terms. This is optional functionality and can only be used if the
   * concrete implementation supports it.
   */
  void removeAllChildren();
}
