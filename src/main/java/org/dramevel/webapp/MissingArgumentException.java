/*
 * Checked exception for a missing argument; it adds no fields or behaviour, only four constructors
 * passing straight to its parent.
 */
package org.dramevel.webapp;

import org.dramevel.exception.PgkbException;

public class MissingArgumentException extends PgkbException {

  public MissingArgumentException() {
    super();
  }

  public MissingArgumentException(String msg) {
    super(msg);
  }

  public MissingArgumentException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public MissingArgumentException(Throwable cause) {
    super(cause);
  }
}
