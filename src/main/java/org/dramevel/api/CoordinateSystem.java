package org.dramevel.api;

/**
 * Something has a coordinate system
 */
public interface CoordinateSystem {


  long getStartPosition();
  void setStartPosition(long startPosition);

  /**
   * Tells whether zero is a valid position in this coordinate system.
   */
  boolean getHasZero();
  void setHasZero(boolean hasZero);



}
