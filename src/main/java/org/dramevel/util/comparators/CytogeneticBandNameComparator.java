/*
 * Orders band names like '7p22' by chromosome prefix, then arm, then the number after the arm
 * letter.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.util.ComparatorUtils;

/**
 * Compares CytogeneticBand names.
 *
 */
public class CytogeneticBandNameComparator implements Comparator<String> {
  private static final Comparator<String> sf_comparator = new CytogeneticBandNameComparator();

  public static Comparator<String> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(String o1, String o2) {
    if (o1 == o2) {
      return 0;
    }

    boolean isP1 = true;
    if (o1 == null) {
      return -1;
    }
    // Index of the arm letter: 'p' if present, else 'q'; isP1 records which arm was found.
    int idx1 = o1.indexOf('p');
    if (idx1 == -1) {
      isP1 = false;
      idx1 = o1.indexOf('q');
    }

    boolean isP2 = true;
    if (o2 == null) {
      return 1;
    }
    int idx2 = o2.indexOf('p');
    if (idx2 == -1) {
      isP2 = false;
      idx2 = o2.indexOf('q');
    }

    // The chromosome prefix is compared only when both names have text before the arm letter, e.g.
    // '7' from '7p22'.
    if (idx1 > 0 && idx2 > 0) {
      int rez = ChromosomeNameComparator.getComparator().compare(o1.substring(0, idx1), o2.substring(0, idx2));
      if (rez != 0) {
        return rez;
      }
    }

    // p-arm bands come before q-arm bands and are sorted in descending order
    if (isP1) {
      if (isP2) {
        // Arguments are swapped to reverse the order: '1p36' against '1p35' compares '35' with
        // '36'.
        return ComparatorUtils.compareNumbers(o2.substring(idx2+1), o1.substring(idx1+1));
      } else {
        return -1;
      }
    } else if (isP2) {
      return 1;
    } else {
      return ComparatorUtils.compareNumbers(o1.substring(idx1+1), o2.substring(idx2+1));
    }

  }
}
