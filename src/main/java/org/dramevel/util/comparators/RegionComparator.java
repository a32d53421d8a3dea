/*
 * Orders Region objects in two coordinate systems: the plain start/stop positions and the Gp
 * start/stop positions. The flag chooses which system is the primary key, and the other breaks
 * ties. Two shared instances cover both choices. Within each system a region is reduced to its
 * lower and upper bound before comparing, so endpoints stored in either order sort alike.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Region;
import org.dramevel.util.ComparatorUtils;

/** Simple ordering based on genomic position. */
public class RegionComparator implements Comparator<Region>
{
  private static final Comparator<Region> sf_comparator = new RegionComparator();
  private static final Comparator<Region> sf_gpComparator = new RegionComparator(true);
  /**
   * When true, Gp positions are the primary key; the default false makes plain positions primary.
   */
  private boolean m_compareByGpPositions;

  public RegionComparator()
  {
  }

  public RegionComparator(boolean compareByGpPositions)
  {
    m_compareByGpPositions = compareByGpPositions;
  }

  public static Comparator<Region> getComparator()
  {
    return sf_comparator;
  }

  public static Comparator<Region> getGpComparator()
  {
    return sf_gpComparator;
  }

  @Override
  public int compare(Region o1, Region o2)
  {
    if (o1 == o2)
    {
      return 0;
    }

    if (o1 == null)
    {
      return -1;
    }

    if (o2 == null)
    {
      return 1;
    }

    int rez;

    if (m_compareByGpPositions)
    {
      rez = compareRegionsByGpPosition(o1, o2);
    }
    else
    {
      rez = compareRegions(o1, o2);
    }
    if (rez != 0)
    {
      return rez;
    }

    // The system not used above breaks the tie, so regions equal in one system are still ordered
    // by the other.
    if (m_compareByGpPositions)
    {
      return compareRegions(o1, o2);
    }
    else
    {
      return compareRegionsByGpPosition(o1, o2);
    }
  }

  private int compareRegions(Region obj1, Region obj2)
  {
    // Min and max undo reversed endpoints: start 200, stop 100 is compared as 100..200, first by
    // its lower bound and then by its upper bound.
    long start1 = Math.min(obj1.getStartPosition(), obj1.getStopPosition());
    long start2 = Math.min(obj2.getStartPosition(), obj2.getStopPosition());
    int rez = ComparatorUtils.compare(start1, start2);
    if (rez != 0) { return rez; }

    long stop1 = Math.max(obj1.getStartPosition(), obj1.getStopPosition());
    long stop2 = Math.max(obj2.getStartPosition(), obj2.getStopPosition());
    return ComparatorUtils.compare(stop1, stop2);
  }

  private int compareRegionsByGpPosition(Region obj1, Region obj2)
  {
    long start1 = Math.min(obj1.getGpStartPosition(), obj1.getGpStopPosition());
    long start2 = Math.min(obj2.getGpStartPosition(), obj2.getGpStopPosition());
    int rez = ComparatorUtils.compare(start1, start2);
    if (rez != 0) { return rez; }

    long stop1 = Math.max(obj1.getGpStartPosition(), obj1.getGpStopPosition());
    long stop2 = Math.max(obj2.getGpStartPosition(), obj2.getGpStopPosition());
    return ComparatorUtils.compare(stop1, stop2);
  }
}
