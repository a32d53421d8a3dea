package org.dramevel.api;

import org.dramevel.model.NamedBasicObject;

/**
 * A cytogenetic band: a named region of a chromosome, with its start and stop positions and the
 * chromosome it lies on.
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
