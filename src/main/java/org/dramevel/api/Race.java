package org.dramevel.api;

import java.util.SortedSet;

import org.dramevel.model.BasicObject;

/**
 * This is an interface for race in the applicable races hierarchy.
 * 
 *
 */
public interface Race extends BasicObject, Comparable {

  /**
   * Gets the {@link SortedSet} of all {@link OmbRace} contained in this Race Group
   * 
   * @return a non-null {@link SortedSet} of {@link OmbRace}
   */
  SortedSet<OmbRace> getNihCategories();


  /**
   * Adds an {@link OmbRace} to this Race Group
   */
  void addNihCategory(OmbRace nihCategory);


  /**
   * Removes an {@link OmbRace} from this Race Group
   * 
   * @param nihCategory the {@link OmbRace} to remove
   */
  void removeNihCategory(OmbRace nihCategory);


  /**
   * Removes all {@link OmbRace} elements from this Race Group
   */
  void removeAllNihCategories();


  /**
   * Returns the category for this Race Group
   */
  String getCategory();


  /**
   * Sets the category for this Race Group
   * 
   * @param category the new category for this Race Group
   */
  void setCategory(String category);


  /**
   * This is a text form of the NIH categories, kept apart from toString, which should return the
   * category.
   */
  String getNihCategoriesString();


  /**
   * Should return the category
   * 
   * @return the category for this Race Group
   */
  @Override
  String toString();

}
