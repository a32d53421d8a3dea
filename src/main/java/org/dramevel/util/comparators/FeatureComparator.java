/*
 * Orders genomic features by RefSeq coordinates and tests whether two features overlap. Each
 * feature's start and stop are converted from its own coordinate system to RefSeq positions and
 * swapped if needed so that start is not above stop. Ordering then uses start, a type rank, stop
 * and finally the accession-identifier ordering. A conversion failure is logged and rethrown
 * unchecked from either method.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Feature;
import org.dramevel.api.FeatureType;
import org.dramevel.exception.PgkbException;
import org.dramevel.util.ComparatorUtils;
import org.dramevel.util.CoordinateSystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares Feature objects.
 *
 */
public class FeatureComparator implements Comparator<Feature> {
  private static final Logger sf_logger = LoggerFactory.getLogger(FeatureComparator.class);
  private static final Comparator<Feature> sf_comparator = new FeatureComparator();

  public static Comparator<Feature> getComparator() {
    return sf_comparator;
  }

  /**
   * Compares two Feature object using the RefSeq coordinates.
   */
  @Override
  public int compare(Feature obj1, Feature obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }

    try {
      // Min and max make the interval usable whichever way the positions were stored, e.g.
      // converted values 500 and 200 become start 200 and stop 500.
      long start = CoordinateSystemUtils.calculateRefSeqPosition(obj1.getStartPosition(), obj1.getCoordinateSystem());
      long stop = CoordinateSystemUtils.calculateRefSeqPosition(obj1.getStopPosition(), obj1.getCoordinateSystem());
      long start1 = Math.min(start, stop);
      long stop1 = Math.max(start, stop);

      start = CoordinateSystemUtils.calculateRefSeqPosition(obj2.getStartPosition(), obj2.getCoordinateSystem());
      stop = CoordinateSystemUtils.calculateRefSeqPosition(obj2.getStopPosition(), obj2.getCoordinateSystem());
      long start2 = Math.min(start, stop);
      long stop2 = Math.max(start, stop);

      int rez = ComparatorUtils.compare(start1, start2);
      if (rez != 0) {
        return rez;
      }
      // Type rank: START_CODON is 1, EXON is 2, and any other type is 100 plus its id, e.g. a type
      // with id 3 gets 103 and follows both.
      if (obj1.getType() != obj2.getType()) {
        // start codons first, then exons, then everything else
        int t1 = 100 + obj1.getType().getId();
        if (obj1.getType() == FeatureType.EXON) {
          t1 = 2;
        } else if (obj1.getType() == FeatureType.START_CODON) {
          t1 = 1;
        }
        int t2 = 100 + obj2.getType().getId();
        if (obj2.getType() == FeatureType.EXON) {
          t2 = 2;
        } else if (obj2.getType() == FeatureType.START_CODON) {
          t2 = 1;
        }
        if (t1 != t2) {
          return ComparatorUtils.compare(t1, t2);
        }
      }
      // Stop position decides between features with the same start and rank, e.g. two exons
      // starting at 200 and ending at 300 and 450.
      rez = ComparatorUtils.compare(stop1, stop2);
      if (rez != 0) {
        return rez;
      }
      // The Feature passes to the accession-identifier comparator for a final tie-break on symbol,
      // name and id.
      return AccessionIdentifierComparator.getComparator().compare(obj1, obj2);
    } catch (PgkbException ex) {
      sf_logger.error("Error performing comparison", ex);
      // Rethrown as RuntimeException after logging, so callers such as a sort see an unchecked
      // failure.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Compares two Feature objects and determines if they overlap using the RefSeq coordinates.
   */
  public static boolean overlaps(Feature obj1, Feature obj2) {
    // The same reference overlaps itself; a null argument overlaps nothing.
    if (obj1 == obj2) {
      return true;
    }
    if (obj1 == null) {
      return false;
    }
    if (obj2 == null) {
      return false;
    }

    try {
      long start = CoordinateSystemUtils.calculateRefSeqPosition(obj1.getStartPosition(), obj1.getCoordinateSystem());
      long stop = CoordinateSystemUtils.calculateRefSeqPosition(obj1.getStopPosition(), obj1.getCoordinateSystem());
      long start1 = Math.min(start, stop);
      long stop1 = Math.max(start, stop);

      start = CoordinateSystemUtils.calculateRefSeqPosition(obj2.getStartPosition(), obj2.getCoordinateSystem());
      stop = CoordinateSystemUtils.calculateRefSeqPosition(obj2.getStopPosition(), obj2.getCoordinateSystem());
      long start2 = Math.min(start, stop);
      long stop2 = Math.max(start, stop);

      // Intervals are closed, so touching ends count: [10,20] and [20,30] overlap through the
      // first test. The last two tests catch obj1 lying inside obj2, e.g. [15,18] within [10,30].
      return (start1 <= start2 && stop1 >= start2) ||
          (start1 <= stop2 && stop1 >= stop2) ||
          (start2 <= start1 && stop2 >= start1) ||
          (start2 <= stop1 && stop2 >= stop1);
    } catch (PgkbException ex) {
      sf_logger.error("Error performing comparison", ex);
      throw new RuntimeException(ex);
    }
  }
}
