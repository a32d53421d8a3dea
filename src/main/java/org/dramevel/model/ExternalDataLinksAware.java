package org.dramevel.model;

import java.util.SortedSet;

/**
 * Objects that have external data links.
 *
 */
public interface ExternalDataLinksAware {


  /**
   * Gets a list of cross reference to external datasources.
   */
  SortedSet<CrossReference> getExternalDataLinks();


  /**
   * Adds a cross reference to external datasources.
   */
  void addExternalDataLink(CrossReference reference);


  /**
   * Removes a cross reference to external datasources.
   */
  void removeExternalDataLink(CrossReference reference);


  /**
   * Removes all cross references.
   */
  void removeAllExternalDataLinks();

}
