/*
 * Places a subsequence on a chromosome and strand by a Gp start and stop position; Gene inherits
 * these get/set pairs.
 */
package org.dramevel.api;

public interface GeneticSubsequence {
  // GeneticSubsequence
  Chromosome getChromosome();
  void setChromosome(Chromosome chromosome);
  Strand getStrand();
  void setStrand(Strand strand);
  long getGpStartPosition();
  void setGpStartPosition(long gpStartPosition);
  long getGpStopPosition();
  void setGpStopPosition(long gpStopPosition);
}
