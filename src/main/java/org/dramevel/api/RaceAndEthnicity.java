package org.dramevel.api;

import org.dramevel.model.BasicObject;

/**
 * This is an interface for the race and ethnicity in the applicable races and ethnicity hierarchy.
 * 
 *
 */
public interface RaceAndEthnicity extends BasicObject, Comparable {

  /**
   * Gets the {@link Race} for this RaceAndEthnicity object
   * 
   * @return the {@link Race} for this RaceAndEthnicity object
   */
  Race getRace();


  /**
   * Sets the {@link Race} for this RaceAndEthnicity object
   * 
   * @param race the {@link Race} for this RaceAndEthnicity object
   */
  void setRace(Race race);


  /**
   * Gets the {@link Ethnicity} for this RaceAndEthnicity object
   * 
   * @return the {@link Ethnicity} for this RaceAndEthnicity object
   */
  Ethnicity getEthnicity();


  /**
   * Sets the {@link Ethnicity} for this RaceAndEthnicity object
   * 
   * @param ethnicity the {@link Ethnicity} for this RaceAndEthnicity object
   */
  void setEthnicity(Ethnicity ethnicity);

}
