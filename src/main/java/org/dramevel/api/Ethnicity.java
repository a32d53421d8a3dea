package org.dramevel.api;

import org.dramevel.model.BasicObject;

/**
 * Ethnicity (according to OMB guidelines)
 */
public interface Ethnicity extends BasicObject, Comparable {


  /**
   * OMB-based category, held as an OmbEthnicity value.
   */
  OmbEthnicity getNihCategory();
  void setNihCategory(OmbEthnicity value);


  /**
   * Free-text category, kept separate from the OMB category above.
   */
  String getCategory(); // NOT OMB!
  void setCategory(String value);

  String toString();
}
