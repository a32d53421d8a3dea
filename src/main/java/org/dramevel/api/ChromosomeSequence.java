/*
 * A sequence tied to one Chromosome and labelled with the build version it belongs to.
 */
package org.dramevel.api;

import org.dramevel.model.BasicObject;

/**
 * chromosome sequence
 */
public interface ChromosomeSequence extends BasicObject, Sequence {

  Chromosome getChromosome();

  void setChromosome(Chromosome chromosome);

  String getBuildVersion();

  void setBuildVersion(String buildVersion);
}
