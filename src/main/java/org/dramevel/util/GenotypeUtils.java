package org.dramevel.util;

import org.dramevel.api.Region;

/**
 * Common utility methods used for dealing with genomic regions.
 *
 */
public class GenotypeUtils {

  private GenotypeUtils() {
  }

  /**
   * Check to see if a gene position is within a region.
   *
   * @param position the base pair position
   * @param region the region
   * @return {@code true} if the position is in the region, false otherwise
   */
  public static boolean isPositionInRegion(long position, Region region) {
    long start = region.getStartPosition();
    long stop = region.getStopPosition();
    // Start and stop may be in either order, and both ends are inclusive. For 20..10, position 10
    // is in the region.
    return position >= Math.min(start, stop) && position <= Math.max(start, stop);
  }

  /**
   * Tests if 2 regions overlap.
   * @param a one region
   * @param b the other region
   * @return true if they overlap
   */
  public static boolean doRegionsOverlap(Region a, Region b) {
    long aStart = a.getStartPosition();
    long aStop = a.getStopPosition();

    long bStart = b.getStartPosition();
    long bStop = b.getStopPosition();

    // Testing the endpoints of each region against the other also catches containment. Regions
    // 10..20 and 20..30 overlap because they share 20.
    return isPositionInRegion(aStart, b) || isPositionInRegion(aStop, b)
        || isPositionInRegion(bStart, a) || isPositionInRegion(bStop, a);
  }

  /**
   * Checks if a region is null or has both its start and stop positions unset (-1).
   */
  public static boolean isEmptyRegion(Region region) {
    return (region == null
        || region.getStartPosition() == -1L && region.getStopPosition() == -1L);
  }
}
