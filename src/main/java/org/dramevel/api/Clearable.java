package org.dramevel.api;

/**
 * Implemented by the classes of things that can be cleared
 *
 */
public interface Clearable {
  /**
   * Clears all data and returns to empty state
   */
  public void clear();
}
