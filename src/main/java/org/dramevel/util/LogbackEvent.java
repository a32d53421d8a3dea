/*
 * Snapshots a Logback event together with request details read from the SLF4J MDC when the wrapper
 * is built, so it should be created on the thread that logged. The subject is the MDC subject if
 * one is set, otherwise the formatted message. A short label is appended for two recognized
 * database connection failures. The mail appender groups and titles buffered events by this
 * subject.
 */
package org.dramevel.util;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;

import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.slf4j.MDC;

/**
 * Wrapper for a logging event that deals with all the DrameVel-specific data elements.
 */
public class LogbackEvent {
  private ILoggingEvent m_event;
  private String m_url;
  private String m_queryString;
  private String m_referer;
  private String m_userAgent;
  private String m_ip;
  private String m_user;
  private String m_data;
  private String m_subject;


  /**
   * Constructor
   */
  public LogbackEvent(ILoggingEvent event) {
    m_event = event;

    // Each field stays null when its MDC key is unset, and the getters pass that null on
    // unchanged.
    m_url = MDC.get("pgkb-url");
    m_queryString = MDC.get("pgkb-query-string");
    m_referer = MDC.get("pgkb-referer");
    m_userAgent = MDC.get("pgkb-ua");
    m_ip = MDC.get("pgkb-ip");
    m_user = MDC.get("pgkb-user");
    m_data = MDC.get("pgkb-data");
    m_subject = MDC.get("pgkb-subject");
    if (m_subject == null) {
      m_subject = event.getFormattedMessage();
    }

    // for database errors, add a short description of known connection problems to the subject
    if (m_event.getThrowableProxy() instanceof ThrowableProxy) {
      // Only a ThrowableProxy exposes the original Throwable, so other proxy types skip the
      // database check entirely.
      Throwable throwable = ((ThrowableProxy)m_event.getThrowableProxy()).getThrowable();
      SQLException sqlException = null;
      if (throwable instanceof HibernateException) {
        HibernateException ex = (HibernateException)throwable;
        // Only the direct cause is examined, so an SQLException nested deeper under a
        // HibernateException gets no label.
        if (ex.getCause() != null && ex.getCause() instanceof SQLException) {
          sqlException = (SQLException)ex.getCause();
        }
      } else if (throwable instanceof SQLException) {
        sqlException = (SQLException)throwable;
      }
      if (sqlException != null) {
        // The two checks are exclusive. For example, a subject "Query failed" with an ORA-12519
        // message becomes "Query failed (ORA-12519 - TNS:no appropriate service handler found)".
        if (sqlException.getMessage().contains("The Network Adapter could not establish the connection")) {
          m_subject += " (The Network Adapter could not establish the connection)";
        } else if (sqlException.getMessage().contains("ORA-12519")) {
          m_subject += " (ORA-12519 - TNS:no appropriate service handler found)";
        }
      }
    }
  }


  public ILoggingEvent getEvent() {
    return m_event;
  }

  public String getUrl() {
    return m_url;
  }

  public String getQueryString() {
    return m_queryString;
  }

  public String getReferer() {
    return m_referer;
  }

  public String getUserAgent() {
    return m_userAgent;
  }

  public String getIp() {
    return m_ip;
  }

  public String getUser() {
    return m_user;
  }

  public String getData() {
    return m_data;
  }

  public String getSubject() {
    return m_subject;
  }
}
