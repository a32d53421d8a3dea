/*
 * Orders data annotations by targets, type, sources and last-updated value, in that order, with
 * null first and 0 when all four match.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares DataAnnotation objects.
 *
 */
public class DataAnnotationComparator implements Comparator<DataAnnotation> {
  private static final Comparator<DataAnnotation> sf_comparator = new DataAnnotationComparator();

  public static Comparator<DataAnnotation> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(DataAnnotation obj1, DataAnnotation obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }

    // Targets lead, so annotations on the same targets end up next to each other whatever their
    // type.
    int rez = ComparatorUtils.compareCollection(obj1.getTargets(), obj2.getTargets());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compare(obj1.getType(), obj2.getType());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compareCollection(obj1.getSources(), obj2.getSources());
    if (rez != 0) {
      return rez;
    }
    rez = ComparatorUtils.compare(obj1.getLastUpdated(), obj2.getLastUpdated());
    if (rez != 0) {
      return rez;
    }

    // Being equal on all four fields gives 0, so a sorted set treats such annotations as
    // duplicates.
    return 0;
  }
}
