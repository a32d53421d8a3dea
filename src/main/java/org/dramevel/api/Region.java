package org.dramevel.api;

/**
 * Interface for a range of positions in a gene.
 *
 */
public interface Region extends Comparable {


  /**
   * Start and stop are set separately, so this interface does not check that start is at most
   * stop.
   */
  long getStartPosition();

  void setStartPosition(long startPosition);

  long getStopPosition();

  void setStopPosition(long stopPosition);

  long getGpStartPosition();

  void setGpStartPosition(long gpStartPosition);

  long getGpStopPosition();

  void setGpStopPosition(long gpStopPosition);

}
