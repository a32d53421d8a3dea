/*
 * Models an interaction in which controllers act on targets, optionally with cofactors, under an
 * ontology-typed control type. Each of the three roles is a sorted set of accession identifiers
 * that can be replaced whole, edited singly or cleared.
 */
package org.dramevel.api.pathway;

import java.util.SortedSet;

import org.dramevel.api.OntologyTerm;
import org.dramevel.model.AccessionIdentifier;

public interface Control extends BasicInteraction {

  OntologyTerm getControlType();
  void setControlType(OntologyTerm controlType);

  /**
   * As a sorted set, the same controller identifier cannot be held twice.
   */
  SortedSet<AccessionIdentifier> getControllers();
  void setControllers(SortedSet<AccessionIdentifier> controllers);
  void addController(AccessionIdentifier controller);
  void removeController(AccessionIdentifier controller);
  void removeAllControllers();

  SortedSet<AccessionIdentifier> getTargets();
  void setTargets(SortedSet<AccessionIdentifier> targets);
  void addTarget(AccessionIdentifier target);
  void removeTarget(AccessionIdentifier target);
  void removeAllTargets();

  SortedSet<AccessionIdentifier> getCofactors();
  void setCofactors(SortedSet<AccessionIdentifier> cofactors);
  void addCofactor(AccessionIdentifier cofactor);
  void removeCofactor(AccessionIdentifier cofactor);
  void removeAllCofactors();
}
