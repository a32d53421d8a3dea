package org.dramevel.api;

import org.dramevel.model.NamedBasicObject;

/**
 * cytogenetic band
 */
public interface CytogeneticBand extends NamedBasicObject<CytogeneticBand> {


  Chromosome getChromosome();

  void setChromosome(Chromosome chromosome);

  /**
   * Start and stop are separate longs; nothing here requires start to be at most stop.
   */
  long getGpStartPosition();

  void setGpStartPosition(long gpStartPosition);

  long getGpStopPosition();

  void setGpStopPosition(long gpStopPosition);
}
