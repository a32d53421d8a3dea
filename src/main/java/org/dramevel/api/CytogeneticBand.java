package org.dramevel.api;

import org.dramevel.model.NamedBasicObject;

/**
 * 细胞遗传带展示了染色体特定区域的信息，包括它的名字，开始和停止位置以及它存在的染色体
 *"cytogenetic band"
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
