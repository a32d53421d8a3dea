package org.dramevel.exception;

/**
 * Thrown when an outside service or program can't be reached or used.
 */
public class ServiceNotAvailableException extends PgkbException {

  public ServiceNotAvailableException(String message) {
    super(message);
  }

  public ServiceNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }
}
