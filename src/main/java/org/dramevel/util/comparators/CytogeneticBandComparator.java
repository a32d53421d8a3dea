/*
 * Orders cytogenetic bands by chromosome, then start position, then stop position, with a null
 * band first.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.CytogeneticBand;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares CytogeneticBand objects.
 *
 */
public class CytogeneticBandComparator implements Comparator<CytogeneticBand> {
  private static final Comparator<CytogeneticBand> sf_comparator = new CytogeneticBandComparator();

  public static Comparator<CytogeneticBand> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(CytogeneticBand obj1, CytogeneticBand obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }

    int rez = ChromosomeComparator.getComparator().compare(obj1.getChromosome(), obj2.getChromosome());
    if (rez != 0) {
      return rez;
    }
    // Bands on the same chromosome, e.g. two on '7', are placed by start, and a shared start falls
    // through to the stop position.
    rez = ComparatorUtils.compare(obj1.getGpStartPosition(), obj2.getGpStartPosition());
    if (rez != 0) {
      return rez;
    }
    return ComparatorUtils.compare(obj1.getGpStopPosition(), obj2.getGpStopPosition());
  }
}
