/*
 * Turns one logging event into an HTML table fragment and frames fragments with a minimal document
 * header. The public doLayout wraps the event in LogbackEvent and delegates to the protected
 * overload, which the mail appender also calls directly with its buffered wrappers. Rows for
 * request details appear only when a URL was captured, and supplementary data and a stack trace
 * follow the table. The two throwable converters are owned here and must be started before any
 * event with an exception is laid out.
 */
package org.dramevel.util;

import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.pattern.ExtendedThrowableProxyConverter;
import ch.qos.logback.classic.pattern.RootCauseFirstThrowableProxyConverter;
import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.helpers.Transform;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dramevel.hibernate.HibernateValidationException;

/**
 * Pretty HTML layout. Based on the Logback HTMLLayout.
 */
public class LogbackHtmlLayout extends HTMLLayout {
  /**
   * Three-digit fraction pattern used for the Time row of every event.
   */
  private SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Prints the root cause first and is used for every exception except
   * HibernateValidationException.
   */
  private RootCauseFirstThrowableProxyConverter m_rootCauseFirstThrowableProxyConverter;
  /**
   * Prints the cause chain outermost first and is used only for HibernateValidationException.
   */
  private ThrowableProxyConverter m_throwableConverter;


  public LogbackHtmlLayout() {
    m_rootCauseFirstThrowableProxyConverter = new RootCauseFirstThrowableProxyConverter();
    m_throwableConverter = new ExtendedThrowableProxyConverter();
  }


  @Override
  public void start() {
    // The parent starts first, and stop() reverses the order, so the converters never run on a
    // stopped layout.
    super.start();
    m_rootCauseFirstThrowableProxyConverter.start();
    m_throwableConverter.start();
  }

  @Override
  public void stop() {
    // Stops in the reverse of the start() order.
    m_throwableConverter.stop();
    m_rootCauseFirstThrowableProxyConverter.stop();
    super.stop();
  }


  /**
   * Header of HTML doc.
   */
  public String getFileHeader() {
    // Only opens the document and body; each event fragment carries its own table.
    return "<!DOCTYPE HTML>"
        + CoreConstants.LINE_SEPARATOR
        + "<html><head><title>Log Message</title></head><body>";
  }


  /**
   * Not used right now.
   */
  public String getPresentationHeader() {
    // An empty string adds no presentation markup between the header and the events.
    return "";
  }


  /**
   * Formats one log event.
   */
  @Override
  public String doLayout(ILoggingEvent event) {
    // MDC values are read here, on the thread calling the layout.
    return doLayout(new LogbackEvent(event));
  }

  protected String doLayout(LogbackEvent logbackEvent) {
    ILoggingEvent event = logbackEvent.getEvent();
    String thStyle = " style=\"text-align: right; padding-right: 0.5em;\"";
    StringBuilder outputBuilder = new StringBuilder()
        .append("<table cellspacing=\"0\">")
        .append("<tr><th").append(thStyle).append(">Time:</th><td>").append(m_dateFormatter.format(new Date(event.getTimeStamp()))).append("</td></tr>")
        .append("<tr><th").append(thStyle).append(">Log Level:</th><td>").append(Transform.escapeTags(String.valueOf(event.getLevel()))).append("</td></tr>")
        .append("<tr><th").append(thStyle).append(">Category:</th><td>").append(Transform.escapeTags(event.getLoggerName())).append("</td></tr>");
    // Only the first caller frame is shown, written as class:method:line (for example
    // "org.x.Foo:run:42"), without escaping.
    if (event.hasCallerData()) {
      StackTraceElement[] ste = event.getCallerData();
      outputBuilder.append("<tr><th").append(thStyle).append(">Logged from:</th><td>")
          .append(ste[0].getClassName()).append(':').append(ste[0].getMethodName()).append(':').append(ste[0].getLineNumber())
          .append("</td></tr>");
    }

    String url = logbackEvent.getUrl();
    // Referer, URL, user agent, user id and IP rows appear only when a URL was captured; a user or
    // IP recorded without a URL is not shown.
    if (url != null) {
      String ref = logbackEvent.getReferer();
      if (ref != null) {
        outputBuilder.append("<tr><th").append(thStyle).append(">Referer:</th><td>").append(Transform.escapeTags(ref)).append("</td>")
            .append("</tr>");
      }

      String q = logbackEvent.getQueryString();
      outputBuilder.append("<tr><th").append(thStyle).append(">URL:</th><td>").append(Transform.escapeTags(url));
      // The query string is joined after '?', giving for example "/search?q=abc".
      if (q != null) {
        outputBuilder.append("?").append(Transform.escapeTags(q));
      }
      outputBuilder.append("</td>")
          .append("</tr>");

      String ua = logbackEvent.getUserAgent();
      if (ua != null) {
        outputBuilder.append("<tr><th").append(thStyle).append(">User Agent:</th><td style=\"font-size: 93%;\">").append(Transform.escapeTags(ua)).append("</td>")
            .append("</tr>");
      }

      String user = logbackEvent.getUser();
      if (user != null) {
        outputBuilder.append("<tr><th").append(thStyle).append(">User Id:</th><td>").append(Transform.escapeTags(user)).append("</td>")
            .append("</tr>");
      }

      String ip = logbackEvent.getIp();
      if (ip != null) {
        outputBuilder.append("<tr><th").append(thStyle).append(">IP Address:</th><td>").append(Transform.escapeTags(ip)).append("</td>")
            .append("</tr>");
      }
    }

    // Shows the formatted message, not the subject, so connection-failure labels added by
    // LogbackEvent do not appear here.
    outputBuilder.append("<tr style=\"background-color: #ffe4e1;\"><th").append(thStyle).append(">Message:</th><td>").append(Transform.escapeTags(event.getFormattedMessage())).append("</td>")
        .append("</tr>");
    outputBuilder.append("</table>");

    // A pre block keeps the line breaks of the supplementary data.
    String data = logbackEvent.getData();
    if (data != null) {
      outputBuilder
          .append("<h4>Supplementary Data</h4>")
          .append("<pre style=\"font-size: 108%;\">").append(Transform.escapeTags(data)).append("</pre>");
    }

    if (event.getThrowableProxy() != null) {
      outputBuilder
          .append("<h4>Stacktrace</h4>")
          .append("<pre style=\"font-size: 108%;\">");

      if (event.getThrowableProxy() instanceof ThrowableProxy
          && ((ThrowableProxy) event.getThrowableProxy()).getThrowable() instanceof HibernateValidationException) {
        // Validation failures are printed outermost first; the instanceof check above guards the
        // cast.
        m_throwableConverter.write(outputBuilder, event);
      } else {
        m_rootCauseFirstThrowableProxyConverter.write(outputBuilder, event);
      }
      outputBuilder.append("</pre>");
    }

    // Returns a fragment without html or body tags; the caller adds the header.
    return outputBuilder.toString();
  }


  /**
   * Not used right now.
   */
  public String getPresentationFooter() {
    return "";
  }
}
