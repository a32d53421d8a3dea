package org.dramevel.util.comparators;

import java.util.Comparator;

import org.dramevel.model.BasicObject;

/**
 * Compares:<br>
 * - id<br>
 * - class name (so objects of different classes with the same id do not compare as equal)<br>
 * Consistent with {@code AbstractBasicObject.equals}: same class and same id compare as 0.
 */
public class BasicObjectComparator implements Comparator<BasicObject> {
  private static final Comparator<BasicObject> sf_comparator = new BasicObjectComparator();


  /**
   * Gets the shared instance.
   */
  public static Comparator<BasicObject> getComparator() {
    return sf_comparator;
  }

  /**
   * @param obj1 the first object to be compared.
   * @param obj2 the second object to be compared.
   * @return a negative integer, zero, or a positive integer as the first argument is less than, equal
   * to, or greater than the second
   */
  @Override
  public int compare(BasicObject obj1, BasicObject obj2) {
    if (obj1 == obj2) {
      return 0;
    }
    if (obj1 == null) {
      return -1;
    }
    if (obj2 == null) {
      return 1;
    }
    int rez = Long.compare(obj1.getId(), obj2.getId());
    if (rez != 0) {
      return rez;
    }
    return obj1.getClass().getName().compareTo(obj2.getClass().getName());
  }
}
