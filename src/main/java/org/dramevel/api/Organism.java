/*
 * Describes an organism by its broad type, its species-level classification and a free-text
 * strain.
 */
package org.dramevel.api;

public interface Organism {

  OrganismType getType();
  void setType(OrganismType type);

  OrganismClassification getClassification();
  void setClassification(OrganismClassification classification);

  String getStrain();
  void setStrain(String strain);

}
