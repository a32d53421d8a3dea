package org.dramevel.model;

/**
 * Base interface for objects that are represented by a name.
 * The name is intented to be unique for this sub-class, so that objects can be searched by name externally.
 */
public interface NamedBasicObject<T extends NamedBasicObject> extends BasicObject, Comparable<T> {

  /**
   * The name is intented to be unique for this sub-class, so that objects can be searched by name externally.
   */
  public String getName();

  /**
   * Sets the name is intented to be unique for this sub-class, so that objects can be searched by name externally.
   */
  public void setName(String name);

}
