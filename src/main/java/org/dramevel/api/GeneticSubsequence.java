package org.dramevel.api;

/**
 * Positions are primitive longs, so an unset start or stop has no null value.
 */
public interface GeneticSubsequence {
  // GeneticSubsequence
  Chromosome getChromosome();
  void setChromosome(Chromosome chromosome);
  org.dramevel.api.Strand getStrand();
  void setStrand(org.dramevel.api.Strand strand);
  long getGpStartPosition();
  void setGpStartPosition(long gpStartPosition);
  long getGpStopPosition();
  void setGpStopPosition(long gpStopPosition);
}
