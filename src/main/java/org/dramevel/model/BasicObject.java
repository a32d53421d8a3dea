package org.dramevel.model;

/**
 * Base interface for all objects that can be persisted to the database.
 *
 */
public interface BasicObject extends VersionAware {

  /**
   * The unique database id of this object.
   */
  public long getId();

  /**
   * Sets the unique database id of this object.
   */
  public void setId(long id);


}
