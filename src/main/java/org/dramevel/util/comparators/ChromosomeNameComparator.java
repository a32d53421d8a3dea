/*
 * Orders chromosome names so numeric ones come first in numeric order and the rest follow in
 * ordinary string order.
 */
package org.dramevel.util.comparators;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.dramevel.util.ComparatorUtils;

/**
 * Compares Chromosome names.
 *
 */
public class ChromosomeNameComparator implements Comparator<String> {
  private static final Comparator<String> sf_comparator = new ChromosomeNameComparator();

  public static Comparator<String> getComparator() {
    return sf_comparator;
  }

  @Override
  public int compare(String name1, String name2) {
    if (name1 == name2) {
      return 0;
    }
    if (name1 == null) {
      return -1;
    }
    if (name2 == null) {
      return 1;
    }

    // A leading 'c' drops the first three characters, e.g. 'chr10' becomes '10', so prefixed and
    // bare names compare alike.
    if (name1.charAt(0) == 'c') {
      name1 = name1.substring(3);
    }
    boolean isName1Numeric = StringUtils.isNumeric(name1);
    if (name2.charAt(0) == 'c') {
      name2 = name2.substring(3);
    }
    boolean isName2Numeric = StringUtils.isNumeric(name2);

    // numeric names sort before non-numeric ones
    if (isName1Numeric) {
      if (isName2Numeric) {
        // Both are digit-only strings, e.g. '2' and '10', so they go to the numeric comparison
        // rather than plain text order.
        return ComparatorUtils.compareNumbers(name1, name2);
      } else {
        return -1;
      }
    } else {
      // E.g. 'X' against '3' gives 1, placing 'X' after every numbered chromosome.
      if (isName2Numeric) {
        return 1;
      }
    }

    return ComparatorUtils.compare(name1, name2);
  }
}
