package org.dramevel.xwork;

import org.dramevel.exception.PgkbException;

/**
 * Interface definition for objects that need to be prepared before using.
 */
public interface Initializable
{
  /**
   * Must run before the object is used. Failures surface as PgkbException.
   */
  public void initialize() throws PgkbException;
}
