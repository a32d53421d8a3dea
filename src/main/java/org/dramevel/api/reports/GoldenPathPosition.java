package org.dramevel.api.reports;

import org.dramevel.model.BasicObject;

/**
 * Interface definition for locations/positions in the Golden Path human genome database
 */
public interface GoldenPathPosition extends BasicObject {

  String getChromosomeId();
  void setChromosomeId(String chromosomeId);

  String getChromosomeName();
  void setChromosomeName(String chromosomeName);

  /**
   * The position is a plain long with no qualifier; any prefix such as < or > is kept in the
   * modifier string.
   */
  long getGpPosition();
  void setGpPosition(long gpPosition);

  /**
   * Returns the modifier associated with the Golden Path (GP) position (GP positions
   * can sometimes include characters like &lt;, &gt;, etc..)
   */
  String getGpPositionModifier();
  void setGpPositionModifier(String gpPositionModifier);

  /**
   * The build is stored with each position because the same coordinate can refer to different
   * bases in different genome builds.
   */
  String getBuildVersion();
  void setBuildVersion(String buildVersion);

  long getCytogeneticBandId();
  void setCytogeneticBandId(long cytogeneticBandId);

  String getCytogeneticBandName();
  void setCytogeneticBandName(String cytogeneticBandName);

  boolean isPseudoautosomal();
  void setPseudoautosomal(boolean pseudoautosomal);
}
