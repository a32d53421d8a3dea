package org.dramevel.exception;

/**
 * Thrown when the user or the remote server refuses access to a resource.
 */
public class InsufficientPrivilegesException extends PgkbException {

  public InsufficientPrivilegesException(String message) {
    super(message);
  }
}
