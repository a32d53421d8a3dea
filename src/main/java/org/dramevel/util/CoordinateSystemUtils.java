package org.dramevel.util;

import java.util.Set;
import java.util.SortedSet;

import org.dramevel.api.CoordinateSystem;
import org.dramevel.api.MappingRegion;
import org.dramevel.api.MappingRegionTypeEnum;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.exception.PgkbException;

/**
 * A set of utility methods that provide the basic conversion services for coordinate systems.
 *
 */
public class CoordinateSystemUtils {
  private CoordinateSystemUtils() {}

  /**
   * Converts a coordinate-system position to a 1-based RefSeq position. With start 5 and no zero,
   * 1 gives 5 and -1 gives 4. With a zero, 1 gives 5, 0 gives 4 and -1 gives 3.
   */
  public static long calculateRefSeqPosition(long submittedPosition, CoordinateSystem coordSys) throws PgkbException {
    // given a coordinate system and a position in that coordinate system, calculate the position relative
    // to the reference sequence

    long coordSysStart = coordSys.getStartPosition();
    if (coordSysStart == 0) {
      throw new PgkbException("Invalid start position: the coordinate system start position cannot be 0 "
          + "because the ReferenceSequence has no zero position");
    }

    // Position 0 is accepted only when the coordinate system has a zero.
    if (submittedPosition == 0 && !coordSys.getHasZero()) {
      throw new PgkbException("Invalid position: position=0, but coordinate system has no zero position");
    }

    // submitted position faked into same space as start position
    long dpos = submittedPosition + coordSysStart;

    // for readability
    boolean hasZero = coordSys.getHasZero();
    if (coordSysStart > 0) {
      // to RefSeq position
      if (hasZero || submittedPosition > 0 || dpos <= 0) {
        dpos =  dpos-1;
      }
      if (hasZero && dpos <= 0) {
        dpos =  dpos-1;
      }
    } else {
      // Negative start. For example, with start -10 and no zero, 11 gives 1 and 12 gives 2.
      // Anything that lands at or below 0 is rejected below.
      if ((dpos <= 0) &&
              ((!hasZero && submittedPosition > 0) || hasZero)) {
        // position is only altered when it is 0 or negative
        dpos=dpos-1;
      }
    }

    // RefSeq positions are 1-based, so any result that is not positive is invalid.
    if (dpos<=0) {
      throw new PgkbException("Reference Sequence position of " + dpos + " is invalid (calculated from "
              + submittedPosition +", coordSys="+coordSys.toString()+")");
    }

    return dpos;
  }

  /**
   * Inverse of calculateRefSeqPosition. With start 5 and no zero, RefSeq 5 gives 1 and RefSeq 4
   * gives -1.
   */
  public static long calculateCoordinateSystemPosition(long rsPosition, CoordinateSystem coordSys) throws PgkbException {
    // from a Reference Sequence position, calculate a coordinate system position
    // given rs position and a coordinate system that starts at X position, return
    // coordinate system position.

    long coordSysStart = coordSys.getStartPosition();
    if (coordSysStart == 0) {
      throw new PgkbException("Invalid start position: the coordinate system start position cannot be 0 "
          + "because the ReferenceSequence has no zero position");
    }

    // RS position can't be zero. something's broken.
    if (rsPosition == 0) {
      throw new PgkbException("Invalid position: position can not equal 0 for reference sequence");
    }

    // position faked back into the "simple" coordinate space
    // subtract out  the dimensions of the coordinate system (i.e. the start position)
    long dpos = rsPosition - coordSysStart;

    // for readability
    boolean hasZero = coordSys.getHasZero();
    if (coordSysStart > 0) {
      // add back the one subtracted on refseq
      if ((rsPosition >= 0 && dpos >= 0) || hasZero) {
        dpos=dpos+1;
      }
      if (hasZero && rsPosition <= 0 && dpos <= 0) {
        dpos=dpos+1;
      }
    } else {
      // start position <= 0
      if (rsPosition <= 0 && ((!hasZero && dpos >= 0) || hasZero)) {
        dpos=dpos+1;
      }
    }
    return dpos;
  }

  /*
   The following utilities allow for manipulation of position objects relative to a sequence's mappingRegion collection.
   If the collection is null or empty, the positions of the reference sequence are assumed to map contiguously
   onto the golden path between referenceSequence.gpStartPosition and referenceSequence.gpStopPosition.

   Otherwise, for a NORMAL mappingRegion with mappingRegion.gpStartPosition<=mappingRegion.gpStopPosition,
   the golden path position is
       mappingRegion.gpStartPosition+(refSeqPosition-mappingRegion.startPosition)
   and for a reversed region it is
       mappingRegion.gpStartPosition-(refSeqPosition-mappingRegion.startPosition)
  */

  public static long calculateGoldenPathPositionFromRefSeqPosition(long rsPosition, CoordinateSystem coordSys, ReferenceSequence refSeq) throws PgkbException {
    long position = calculateCoordinateSystemPosition(rsPosition, coordSys);
    return calculateGoldenPathPosition(position, coordSys, refSeq);
  }

  public static long calculateGoldenPathPosition(long submittedPosition, CoordinateSystem coordSys, ReferenceSequence refSeq) throws PgkbException {
    // This will always automatically calculate to the simplest golden path position

    SortedSet<MappingRegion> set = refSeq.getMappingRegions();
    if (set==null || set.isEmpty()) {
      return calculateGpPositionNoGaps(submittedPosition, coordSys, refSeq);
    } else {
      // For an insertion region, only the region's golden path start is kept.
      return calculateGpPositionWithGaps(submittedPosition, coordSys, refSeq)[0];
    }
  }

  /**
   * Returns one element for a normal mapping. For an insertion it returns two: the region's golden
   * path start, then the RefSeq position.
   */
  public static Long[] calculateGpPosition(long submittedPosition, CoordinateSystem coordSys, ReferenceSequence refSeq) throws PgkbException {
    // This will always automatically calculate to the simplest golden path position

    SortedSet<MappingRegion> set = refSeq.getMappingRegions();
    if (set==null || set.isEmpty()) {
      return new Long[]{calculateGpPositionNoGaps(submittedPosition, coordSys, refSeq)};
    } else {
      return calculateGpPositionWithGaps(submittedPosition, coordSys, refSeq);
    }
  }

  /*
   * The following Gp Position methods are mainly split because the insertions have to keep their refSeq pos.
   * The never insertion version though can navigate without it.  This means less ops
   */
  private static long calculateGpPositionNoGaps(long submittedPosition, CoordinateSystem coordSys, ReferenceSequence refSeq) throws PgkbException {
    long gpPos;
    if(refSeq.getGpStartPosition()<=refSeq.getGpStopPosition()) {
      // Forward strand: gpStart 1000 and RefSeq 1 give 1000. Reverse strand: gpStart 1000 and
      // RefSeq 3 give 998.
      gpPos=refSeq.getGpStartPosition()-1 + calculateRefSeqPosition(submittedPosition, coordSys);
    } else {
      gpPos=refSeq.getGpStartPosition()+1 - calculateRefSeqPosition(submittedPosition, coordSys);
    }

    return gpPos;
  }

  private static Long[] calculateGpPositionWithGaps(long submittedPosition, CoordinateSystem coordSys, ReferenceSequence refSeq) throws PgkbException {
    // Go through mapping regions, find position in range, and calculate...
    // do not check for correctness.  One step at a time...
    long rsPosition=calculateRefSeqPosition(submittedPosition,coordSys);
    // The first region containing the position, in the set's order, wins. Other region types, such
    // as deletions, are passed over, and the search continues.
    for (MappingRegion mr : refSeq.getMappingRegions()) {
      if ( (mr.getStartPosition()<=rsPosition) && (rsPosition<=mr.getStopPosition())) {
        // mr contains our position.
        // what type is it?
        if (mr.getType()==MappingRegionTypeEnum.NORMAL) {
          if (mr.getGpStartPosition()<=mr.getGpStopPosition()) {
            return new Long[]{mr.getGpStartPosition()+(rsPosition-mr.getStartPosition())};
          } else {
            return new Long[]{mr.getGpStartPosition()-(rsPosition-mr.getStartPosition())};
          }
        } else if (mr.getType()==MappingRegionTypeEnum.INSERTION) {
          // pass the rs pos
          return new Long[]{mr.getGpStartPosition(),rsPosition};
        }
      }
    }

    // if we have made it here, then we have an error
    throw new PgkbException("Invalid position: Position not found within mapping regions");
  }

  /**
   * The result is a RefSeq position, not a coordinate-system position. With no regions and a
   * forward strand, gpStart 1000 and gp 1002 give 3.
   */
  public static long calculateRefSeqPositionFromGaps(long gpPosition, ReferenceSequence refSeq) throws PgkbException {
    // Note:  No checking is done for an end exception
    Set<MappingRegion> mappingRegions = refSeq.getMappingRegions();
    if (mappingRegions!=null && mappingRegions.size() !=0) {
      try {
        return calculateRefSeqPositionFromGaps(gpPosition, mappingRegions);
      }
      catch (PgkbException ex) {
        throw new PgkbException("Error whil attempting to get rs position on Reference Sequence " + refSeq.getAccessionId(), ex);
      }
    } else {
      if (refSeq.getGpStartPosition() <= refSeq.getGpStopPosition()) {
        return (gpPosition - refSeq.getGpStartPosition() + 1);
      } else {
        return (refSeq.getGpStartPosition() - gpPosition + 1);
      }
    }
  }

  private static long calculateRefSeqPositionFromGaps(long gpPosition, Set<MappingRegion> mappingRegions) throws PgkbException {
    long insoppstart = -1;
    for (MappingRegion mr : mappingRegions) {
      if (mr.getType() == MappingRegionTypeEnum.NORMAL) {
        // Accepts the position whether the region's golden path runs forward or reversed.
        if (!(((mr.getGpStartPosition() <= gpPosition) && (gpPosition <= mr.getGpStopPosition())) || ((mr.getGpStartPosition() >= gpPosition) && (gpPosition >= mr.getGpStopPosition())))) {
          continue;
        }

        if (mr.getGpStartPosition() <= mr.getGpStopPosition()) {
          return mr.getStartPosition() + (gpPosition - mr.getGpStartPosition());
        } else {
          return mr.getStartPosition() + (mr.getGpStartPosition() - gpPosition);
        }
      } else if (mr.getType() == MappingRegionTypeEnum.DELETION ) {
        if (!(((mr.getGpStartPosition() <= gpPosition) && (gpPosition <= mr.getGpStopPosition())) || ((mr.getGpStartPosition() >= gpPosition) && (gpPosition >= mr.getGpStopPosition())))) {
          continue;
        }
        // Every golden path position inside a deletion maps to the same RefSeq position, the
        // region's start.
        return mr.getStartPosition();
      } else if (mr.getType() == MappingRegionTypeEnum.INSERTION) {
        // An insertion matches only its exact golden path start. It is used only when no normal or
        // deletion region matches, and the last matching insertion wins.
        if(mr.getGpStartPosition()==gpPosition) {
          insoppstart=mr.getStartPosition();
        }
      }
    }

    if (insoppstart!=-1) {
      return insoppstart;
    }

    // position is invalid
    throw new PgkbException("Invalid position: Gp position (" + gpPosition + ") could not be found");
  }

  /**
   * Counts positions from start to stop inclusive, in either order. When the range crosses 0 in a
   * system without zero, the missing 0 is not counted: -2..3 gives 5.
   */
  public static long getLength(long start, long stop, CoordinateSystem coordSys) {
    long len = Math.abs(stop -start) + 1;

    long max = Math.max(start, stop);
    long min = Math.min(start, stop);

    if (min < 0 && max > 0 && !(coordSys.getHasZero())) {
      len -= 1;
    }

    return len;
  }
}
