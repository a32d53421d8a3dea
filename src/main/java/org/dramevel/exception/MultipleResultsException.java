package org.dramevel.exception;

import java.util.List;

/**
 * Thrown when a lookup that expects one result finds several.
 */
public class MultipleResultsException extends PgkbException {

  private List<?> m_results;

  public MultipleResultsException() {
    super("Multiple results found");
  }

  public MultipleResultsException(String message) {
    super(message);
  }

  /**
   * @param results the candidates that were found
   */
  public MultipleResultsException(String message, List<?> results) {
    super(message);
    m_results = results;
  }

  /**
   * Gets the candidates that were found, if the thrower attached them.
   */
  public List<?> getResults() {
    return m_results;
  }
}
