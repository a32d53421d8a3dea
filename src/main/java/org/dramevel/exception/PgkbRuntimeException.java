package org.dramevel.exception;

/**
 * An unchecked failure of the application, thrown where a checked exception can't be declared.
 */
public class PgkbRuntimeException extends RuntimeException {

  private String m_data;

  public PgkbRuntimeException(String message) {
    super(message);
  }

  public PgkbRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Gets the data that was being worked on when the failure happened, for the error report.
   */
  public String getData() {
    return m_data;
  }

  public void setData(String data) {
    m_data = data;
  }
}
