package org.dramevel.exception;

/**
 * The checked exception of the application: any failure that a caller is expected to handle or report.
 * An exception is fatal unless it is made otherwise; a fatal one is worth mailing to the developers.
 */
public class PgkbException extends Exception {

  private boolean m_isFatal = true;

  public PgkbException() {
    super();
  }

  public PgkbException(String message) {
    super(message);
  }

  /**
   * @param isFatal false for an expected failure (such as bad input) that needs no report
   */
  public PgkbException(String message, boolean isFatal) {
    super(message);
    m_isFatal = isFatal;
  }

  public PgkbException(String message, Throwable cause) {
    super(message, cause);
  }

  public PgkbException(Throwable cause) {
    super(cause);
  }

  public boolean isFatal() {
    return m_isFatal;
  }
}
