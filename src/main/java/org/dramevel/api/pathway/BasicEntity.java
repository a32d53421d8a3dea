package org.dramevel.api.pathway;

import java.util.SortedSet;

import org.dramevel.api.OntologyTerm;

/**
 * A pathway node with a cellular location, a cell type and sorted sets of modification and state
 * terms.
 */
public interface BasicEntity extends PathwayNode {

  // the location of the entity in the cell
  OntologyTerm getCellularLocation();
  void setCellularLocation(OntologyTerm cellularLocation);

  // the type of cell this entity applies to 
  OntologyTerm getCellType();
  void setCellType(OntologyTerm cellType);

  // modifications applied to entity (i.e. phosphorylated)
  SortedSet<OntologyTerm> getModifications();
  /**
   * Modifications and states are sorted sets, so two terms that compare as equal are held only
   * once.
   */
  void addModification(OntologyTerm modification);
  void removeModification(OntologyTerm modification);
  void removeAllModifications();

  // states the entity is found in (i.e. metabolic, inactive)
  SortedSet<OntologyTerm> getStates();
  void addState(OntologyTerm state);
  void removeState(OntologyTerm state);
  void removeAllStates();
}
