/*
 * Adds a persisted name column to the basic persistent object, prints each object as its bare
 * name, and orders objects through the shared name comparator, returning 0 at once when an object
 * is compared with itself.
 */
package org.dramevel.model;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.dramevel.util.comparators.NamedBasicObjectComparator;

/**
 * Abstract implementation of NamedBasicObject that can be used by most objects.
 *
 */
@MappedSuperclass
public class AbstractNamedBasicObject<T extends NamedBasicObject> extends AbstractBasicObject implements NamedBasicObject<T> {

  private String m_name;

  @Column(name = "name")
  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }


  @Override
  public String toString() {
    return m_name;
  }


  @Override
  public int compareTo(T obj) {
    if (this == obj) {
      return 0;
    }

    return NamedBasicObjectComparator.getComparator().compare(this, obj);
  }
}
