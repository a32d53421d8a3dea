/*
 * Checked PgkbException subtype that carries only a message string.
 */
package org.dramevel.util;

import org.dramevel.exception.PgkbException;

public class LongSequenceAlignmentException extends PgkbException {

  public LongSequenceAlignmentException(String msg) {
    super(msg);
  }

}
