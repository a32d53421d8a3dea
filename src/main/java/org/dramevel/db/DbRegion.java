/*
 * Holds a local start and stop and a Golden Path start and stop, each -1 until set, and orders
 * regions through RegionComparator. toString treats -1 as unset when choosing which Golden Path
 * part to print.
 */
package org.dramevel.db;

import org.dramevel.api.Region;
import org.dramevel.util.comparators.RegionComparator;

/**
 * Plain region holding start and stop positions, both local and on the Golden Path sequence.
 * It is not marked as an entity by hibernate.
 */
public class DbRegion implements Region {

  private long m_startPos = -1;
  private long m_stopPos = -1;
  private long m_gpStartPos = -1;
  private long m_gpStopPos = -1;

  /**
   * {@inheritDoc}
   */
  @Override
  public long getStartPosition()
  {
    return m_startPos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStartPosition(long pos)
  {
    m_startPos = pos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getStopPosition()
  {
    return m_stopPos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStopPosition(long pos)
  {
    m_stopPos = pos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getGpStartPosition()
  {
    return m_gpStartPos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGpStartPosition(long pos)
  {
    m_gpStartPos = pos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getGpStopPosition()
  {
    return m_gpStopPos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setGpStopPosition(long pos)
  {
    m_gpStopPos = pos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder(60);
    builder.append("Region from ").append(m_startPos).append(" to ").append(m_stopPos);
    // Example: start 10, stop 20, Golden Path start 1000 and stop -1 print "Region from 10 to 20
    // (start = 1000 on Golden Path sequence)"; with both Golden Path values at -1 nothing is
    // appended.
    if (m_gpStartPos != -1 && m_gpStopPos != -1) {
      builder.append(" (").append(m_gpStartPos).append(" to ").append(m_gpStopPos).append(" on Golden Path sequence)");
    }
    else if (m_gpStartPos != -1) {
      builder.append(" (start = ").append(m_gpStartPos).append(" on Golden Path sequence)");
    }
    else if (m_gpStopPos != -1) {
      builder.append(" (stop = ").append(m_gpStopPos).append(" on Golden Path sequence)");
    }
    return builder.toString();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(Object obj) {
    // A null argument ranks this region after it and a non-Region ranks it before; only two
    // regions are compared by their positions.
    if (obj == null) {
      return 1;
    }
    if (obj instanceof Region) {
      return new RegionComparator().compare(this, (Region)obj);
    }
    else {
      return -1;
    }
  }
}
