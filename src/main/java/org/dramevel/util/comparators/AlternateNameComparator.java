/*
 * Orders alternate names solely by their name text, with a null object placed first.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.AlternateName;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares Alternate Name objects.
 *
 */
public class AlternateNameComparator implements Comparator<AlternateName> {
  private static final Comparator<AlternateName> sf_comparator = new AlternateNameComparator();

  public static Comparator<AlternateName> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(AlternateName obj1, AlternateName obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }
    // No tie-breaker follows, so two distinct objects with the same name compare as 0 and a sorted
    // set keeps only one of them.
    int rez = ComparatorUtils.compare(obj1.getName(), obj2.getName());
    if (rez != 0) {
      return rez;
    }
    return 0;
  }
}
