/*
 * A mapping region on a reference sequence, made of a type and a Region delegate that holds start
 * and stop positions both on the sequence and on the reference genome (GP). Every position getter
 * and setter forwards to that delegate, which starts as a fresh DbRegion and can be replaced but
 * never with null. toString prints both ranges, and compareTo orders regions by their genome
 * positions using RegionComparator.
 */
package org.dramevel.db;

import org.dramevel.api.MappingRegion;
import org.dramevel.api.MappingRegionTypeEnum;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.api.Region;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.comparators.RegionComparator;

/**
 * DB-layer implementation of a {@link MappingRegion}.
 *
 */
public class DbMappingRegion extends AbstractBasicObject implements MappingRegion {

  private ReferenceSequence m_parent;
  private MappingRegionTypeEnum m_type = MappingRegionTypeEnum.UNKNOWN;
  /**
   * Never null: it starts as a new DbRegion and setRegion rejects null, so the forwarding methods
   * can call it without checks.
   */
  private Region m_region = new DbRegion();


  /**
   * {@inheritDoc}
   */
  @Override
  public ReferenceSequence getParent() {
    return m_parent;
  }

  /**
   * Package-private, so only code in org.dramevel.db can attach a region to its reference
   * sequence.
   */
  void setParent(ReferenceSequence referenceSequence) {
    m_parent = referenceSequence;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRegion(Region region) {
    // The exception is thrown before assignment, so a rejected call keeps the previous region.
    if (region == null) {
      throw new NullPointerException("Region cannot be null");
    }
    m_region = region;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MappingRegionTypeEnum getType() {
    return m_type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setType(MappingRegionTypeEnum type) {
    m_type = type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getStartPosition() {
    return m_region.getStartPosition();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStartPosition(long pos) {
    // setRegion stores the given object without copying it, so setting positions here also changes
    // that object for anyone else holding it.
    m_region.setStartPosition(pos);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getStopPosition() {
    return m_region.getStopPosition();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setStopPosition(long pos) {
    m_region.setStopPosition(pos);
  }

  /**
   * @return starting point on a reference genome
   */
  @Override
  public long getGpStartPosition() {
    return m_region.getGpStartPosition();
  }

  @Override
  public void setGpStartPosition(long pos) {
    m_region.setGpStartPosition(pos);
  }

  /**
   * @return ending point on a reference genome
   */
  @Override
  public long getGpStopPosition() {
    return m_region.getGpStopPosition();
  }

  @Override
  public void setGpStopPosition(long pos) {
    m_region.setGpStopPosition(pos);
  }

  @Override
  public String toString() {

    StringBuilder builder = new StringBuilder(70);
    builder.append(m_type.toString())
        .append(": ");
    // Only a deletion is printed as a single point, "@" followed by its start position; every
    // other type prints "start to stop".
    if (m_type != MappingRegionTypeEnum.DELETION) {
      builder
          .append(m_region.getStartPosition())
          .append(" to ")
          .append(m_region.getStopPosition());
    } else {
      builder
          .append("@")
          .append(m_region.getStartPosition());
    }
    builder.append(" (");
    // A GP stop of -1 is treated as having no genome range; for example, GP start 5000 with stop
    // -1 prints "(@5000 on GP)", and with stop 5100 it prints "(5000 to 5100 on GP)".
    if (m_region.getGpStopPosition() != -1) {
      builder
          .append(m_region.getGpStartPosition())
          .append(" to ")
          .append(m_region.getGpStopPosition());
    } else {
      builder.append("@").append(m_region.getGpStartPosition());
    }
    builder.append(" on GP)");

    return builder.toString();
  }

  @Override
  public int compareTo(Object o) {
    // Null sorts before this region, and any object that is not a Region also sorts after it,
    // whichever side calls.
    if (o == null) {
      return 1;
    }
    if (o instanceof Region) {
      // This region is passed in as a Region, so the order comes only from its GP positions
      // compared with the other region's.
      return RegionComparator.getGpComparator().compare(this, (Region)o);
    }
    return -1;
  }
}
