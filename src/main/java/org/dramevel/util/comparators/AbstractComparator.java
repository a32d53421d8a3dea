package org.dramevel.util.comparators;

import java.util.Comparator;

/**
 * Abstract class for sorting objects.  It allows for descending sort order as well as ascending.
 *
 */
public abstract class AbstractComparator<T> implements Comparator<T> {

  /**
   * Defaults to ascending; setOrder is package-private, so only classes in this package can switch
   * a comparator to descending.
   */
  private SortOrder m_order = SortOrder.ASCEND;


  /**
   * Gets the sort order for this comparator.
   */
  public final SortOrder getOrder() {
    return m_order;
  }

  /**
   * Sets the sort order.
   */
  final void setOrder(SortOrder order) {
    m_order = order;
  }

  /**
   * Gets the value to return, taking into account the sort order of the comparator.
   *
   * @param val the value to return based on ascending order.
   * @return the value to return
   */
  final int modReturn(int val) {
    // Subclasses pass their ascending result through here so one comparison body serves both
    // orders.
    if (m_order == SortOrder.DESCEND) {
      return reverse(val);
    }
    return val;
  }

  /**
   * Reverses the given value.
   *
   * @param val the value to reverse
   * @return the reversed value
   */
  final int reverse(int val) {
    // Returns only -1, 0 or 1 rather than -val, so Integer.MIN_VALUE cannot negate back to itself.
    if (val > 0) {
      return -1;
    }
    if (val < 0) {
      return 1;
    }
    return 0;
  }
}
