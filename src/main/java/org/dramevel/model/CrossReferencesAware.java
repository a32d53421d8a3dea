package org.dramevel.model;

import java.util.SortedSet;

/**
 * Objects that have cross references to external datasources.
 *
 */
public interface CrossReferencesAware {


  /**
   * Gets a list of cross reference to external datasources.
   */
  SortedSet<CrossReference> getCrossReferences();


  /**
   * Adds a cross reference to external datasources.
   */
  void addCrossReference(CrossReference reference);


  /**
   * Removes a cross reference to external datasources.
   */
  void removeCrossReference(CrossReference reference);


  /**
   * Removes all cross references.
   */
  void removeAllCrossReferences();


}
