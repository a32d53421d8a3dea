package org.dramevel.exception;

/**
 * Thrown when a sequence can't be aligned to its reference.
 */
public class AlignmentException extends PgkbException {

  public AlignmentException(String message) {
    super(message);
  }
}
