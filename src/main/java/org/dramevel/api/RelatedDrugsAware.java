package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

/**
 * This interface ensures that implementing objects can contain related drugs.
 *
 */
public interface RelatedDrugsAware {


  /**
   * The {@link SortedSet} of related {@link org.dramevel.model.AccessionIdentifier} objects
   * contained in this object.
   *
   * @return a never null {@link SortedSet}
   */
  SortedSet<AccessionIdentifier> getRelatedDrugs();


  /**
   * Add an {@link org.dramevel.model.AccessionIdentifier} object that contains a related drug
   * to this object.
   *
   * @param relatedDrug the {@link org.dramevel.model.AccessionIdentifier} object to add
   */
  void addRelatedDrug(AccessionIdentifier relatedDrug);


  /**
   * Remove an {@link org.dramevel.model.AccessionIdentifier} object that contains a related drug
   * from this object.
   *
   * @param relatedDrug the {@link org.dramevel.model.AccessionIdentifier} object to remove
   */
  void removeRelatedDrug(AccessionIdentifier relatedDrug);


  /**
   * Remove all {@link org.dramevel.model.AccessionIdentifier} objects that contain related drugs
   * from this object.
   */
  void removeAllRelatedDrugs();

}
