package org.dramevel.util;

import org.dramevel.exception.PgkbException;

/**
 * For warnings given during mapping between java and xml objects.
 *
 */
public class TranslationWarningException extends PgkbException {

  /**
   * Create a warning with a message.
   * @param warning the message
   */
  public TranslationWarningException(String warning) {
    super(warning);
  }

}
