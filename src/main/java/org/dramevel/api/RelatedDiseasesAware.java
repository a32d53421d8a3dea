package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

/**
 * This interface ensures that implementing objects can contain related diseases.
 *
 */
public interface RelatedDiseasesAware {

  /**
   * The {@link SortedSet} of all related {@link org.dramevel.model.AccessionIdentifier} objects
   * contained in this object.
   *
   * @return a never null {@link SortedSet}
   */
  SortedSet<AccessionIdentifier> getRelatedDiseases();


  /**
   * Add an {@link org.dramevel.model.AccessionIdentifier} object that references a related disease
   * to this object.
   *
   * @param relatedDisease the {@link org.dramevel.model.AccessionIdentifier} object to add
   */
  void addRelatedDisease(AccessionIdentifier relatedDisease);


  /**
   * Remove an {@link org.dramevel.model.AccessionIdentifier} object that references a related disease
   * from this object.
   *
   * @param relatedDisease the {@link org.dramevel.model.AccessionIdentifier} object to remove
   */
  void removeRelatedDisease(AccessionIdentifier relatedDisease);


  /**
   * Remove all {@link org.dramevel.model.AccessionIdentifier} objects that reference
   * a related disease from this object.
   */
  void removeAllRelatedDiseases();

}
