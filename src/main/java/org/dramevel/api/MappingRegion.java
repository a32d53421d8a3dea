package org.dramevel.api;

import org.dramevel.model.BasicObject;

/**
 * A mapping region in a {@link ReferenceSequence}.
 *
 */
public interface MappingRegion extends BasicObject, Region {


  ReferenceSequence getParent();


  /**
   * Accepts any Region, and MappingRegion itself extends Region.
   */
  void setRegion(Region region);


  MappingRegionTypeEnum getType();

  void setType(MappingRegionTypeEnum type);
}
