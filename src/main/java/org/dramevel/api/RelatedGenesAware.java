package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.AccessionIdentifier;

/**
 * This interface ensures that implementing objects can contain related genes.
 *
 */
public interface RelatedGenesAware {


  /**
   * The {@link SortedSet} of related {@link org.dramevel.model.AccessionIdentifier} objects
   * contained in this object.
   *
   * @return a never null {@link SortedSet}
   */
  SortedSet<AccessionIdentifier> getRelatedGenes();


  /**
   * Add an {@link org.dramevel.model.AccessionIdentifier} object that contains a related gene
   * to this object.
   *
   * @param relatedGene the {@link org.dramevel.model.AccessionIdentifier} object to add
   */
  void addRelatedGene(AccessionIdentifier relatedGene);


  /**
   * Remove an {@link org.dramevel.model.AccessionIdentifier} object that contains a related gene
   * from this object.
   *
   * @param relatedGene the {@link org.dramevel.model.AccessionIdentifier} object to remove
   */
  void removeRelatedGene(AccessionIdentifier relatedGene);


  /**
   * Remove all {@link org.dramevel.model.AccessionIdentifier} objects that contain related genes
   * from this object.
   */
  void removeAllRelatedGenes();

}
