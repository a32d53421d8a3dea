package org.dramevel.exception;

/**
 * Thrown when a requested object, file or record does not exist.
 */
public class ResourceNotFoundException extends PgkbException {

  public ResourceNotFoundException(String message) {
    super(message);
  }
}
