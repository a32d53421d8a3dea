package org.dramevel.util;

import org.dramevel.exception.PgkbException;

/**
 * Exception thrown to indicate that a file is not a PDF file.
 *
 */
public class NotPdfFileException extends PgkbException {

  /**
   * Code that catches PgkbException also catches this exception.
   */
  public NotPdfFileException(String msg) {
    super(msg);
  }
}
