/*
 * Orders ethnicities by their text form, ignoring case; nulls go first, and a non-Ethnicity
 * argument is logged and pushed aside.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.api.Ethnicity;
import org.slf4j.LoggerFactory;

/**
 * Compares Ethnicity objects.
 *
 */
public class EthnicityComparator implements Comparator {
  private static final Comparator sf_comparator = new EthnicityComparator();

  public static Comparator getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(Object o1, Object o2) {
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }

    Ethnicity obj1;
    // A failed cast logs a warning and returns -1, placing a non-Ethnicity first argument before
    // the other value.
    try {
      obj1 = (Ethnicity)o1;
    } catch (ClassCastException ex) {
      LoggerFactory.getLogger(EthnicityComparator.class).warn("o1 not a Ethnicity, it's a " + o1.getClass().getName());
      return -1;
    }
    Ethnicity obj2;
    try {
      obj2 = (Ethnicity)o2;
    } catch (ClassCastException ex) {
      LoggerFactory.getLogger(EthnicityComparator.class).warn("o2 not a Ethnicity, it's a " + o2.getClass().getName());
      return 1;
    }

    // Case is ignored, so 'asian' and 'Asian' compare as 0.
    return obj1.toString().compareToIgnoreCase(obj2.toString());
  }
}
