/*
 * Extends a basic entity with its components, held as a sorted set of accession identifiers rather
 * than the component objects.
 */
package org.dramevel.api.pathway;

import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

public interface ComplexEntity extends BasicEntity {

  SortedSet<AccessionIdentifier> getComponentEntities();
  void addComponentEntity(AccessionIdentifier componentEntity);
  void removeComponentEntity(AccessionIdentifier componentEntity);
  void removeAllComponentEntities();
}
