package org.dramevel.util;

import org.dramevel.exception.PgkbException;

/**
 * Thrown when a lucene QueryParser fails.  Wraps the parser exception.
 */
public class LuceneParseException extends PgkbException {

  /**
   * The parser exception is kept as cause, so its trace is preserved.
   */
  public LuceneParseException(String msg, Exception ex) {
    super(msg, ex);
  }

}
