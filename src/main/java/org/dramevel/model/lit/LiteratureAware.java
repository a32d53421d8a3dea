package org.dramevel.model.lit;

import java.util.SortedSet;

/**
 * Indicate that this object has a link to literature.
 *
 */
public interface LiteratureAware {

  /**
   * Gets a set of literature attached to this object.
   * @return a set of Literature objects
   */
  SortedSet<Literature> getLiterature();

  /**
   * Adds literature.
   * @param literature lit
   */
  void addLiterature(Literature literature);

  /**
   * Removes the specified literature from this object.
   * @param literature lit
   */
  void removeLiterature(Literature literature);
}
