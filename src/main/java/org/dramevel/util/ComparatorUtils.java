package org.dramevel.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

/**
 * Null-safe comparison helpers shared by the comparators and the {@code compareTo} methods.
 * A null value always sorts before a non-null one.
 */
public class ComparatorUtils {

  private ComparatorUtils() {
  }

  /**
   * Compares two objects by their natural order, nulls first.
   *
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
   * to, or greater than the second
   */
  @SuppressWarnings("unchecked")
  public static int compare(Comparable o1, Comparable o2) {
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }
    return o1.compareTo(o2);
  }

  /**
   * Compares two collections element by element in iteration order, nulls first; when one
   * collection is the start of the other, the shorter one sorts first.
   */
  public static int compareCollection(Collection<? extends Comparable> c1, Collection<? extends Comparable> c2) {
    if (c1 == c2) {
      return 0;
    }
    if (c1 == null) {
      return -1;
    }
    if (c2 == null) {
      return 1;
    }
    Iterator<? extends Comparable> it1 = c1.iterator();
    Iterator<? extends Comparable> it2 = c2.iterator();
    while (it1.hasNext() && it2.hasNext()) {
      int rez = compare(it1.next(), it2.next());
      if (rez != 0) {
        return rez;
      }
    }
    if (it1.hasNext()) {
      return 1;
    }
    if (it2.hasNext()) {
      return -1;
    }
    return 0;
  }

  /**
   * Compares two strings that hold numbers (whole or decimal, e.g. cytogenetic band "36.1") by
   * their numeric value, so "2" sorts before "10", nulls first. Text that is not a number is
   * compared as text, after the numbers.
   */
  public static int compareNumbers(String n1, String n2) {
    if (n1 == n2) {
      return 0;
    }
    if (n1 == null) {
      return -1;
    }
    if (n2 == null) {
      return 1;
    }
    BigDecimal d1 = toNumber(n1);
    BigDecimal d2 = toNumber(n2);
    if (d1 != null && d2 != null) {
      return d1.compareTo(d2);
    }
    if (d1 != null) {
      return -1;
    }
    if (d2 != null) {
      return 1;
    }
    return n1.compareTo(n2);
  }

  private static BigDecimal toNumber(String text) {
    try {
      return new BigDecimal(text.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Compares two {@link ExtendedEnum} constants by their id, nulls first.
   */
  public static int compareEnumById(ExtendedEnum e1, ExtendedEnum e2) {
    if (e1 == e2) {
      return 0;
    }
    if (e1 == null) {
      return -1;
    }
    if (e2 == null) {
      return 1;
    }
    return Integer.compare(e1.getId(), e2.getId());
  }
}
