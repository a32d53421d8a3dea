/*
 * Declares a positioned feature that belongs to a FeatureSet. It carries a type, a coordinate
 * system, start and stop positions, a reading-frame start, and a parallel group of Gp-prefixed
 * positions, all as get/set pairs, while the parent is read-only.
 */
package org.dramevel.api;

import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReferencesAware;

public interface Feature extends AccessionObject, CrossReferencesAware {
  // features
  FeatureSet getParent();
  FeatureType getType();
  void setType(FeatureType type);
  CoordinateSystem getCoordinateSystem();
  void setCoordinateSystem(CoordinateSystem coordinateSystem);
  long getStartPosition();
  void setStartPosition(long startPosition);
  long getStopPosition();
  void setStopPosition(long stopPosition);
  long getReadingFrameStartPosition();
  void setReadingFrameStartPosition(long readingFrameStartPosition);
  /**
   * Tells callers whether a reading-frame start was stored, since a long getter alone cannot show
   * that a value is absent.
   */
  boolean isReadingFrameStartPosSet();
  long getGpStartPosition();
  void setGpStartPosition(long gpStartPosition);
  long getGpStopPosition();
  void setGpStopPosition(long gpStopPosition);
  long getGpReadingFrameStartPosition();
  void setGpReadingFrameStartPosition(long gpReadingFrameStartPosition);
}
