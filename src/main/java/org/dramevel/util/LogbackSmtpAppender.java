package org.dramevel.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.helpers.Transform;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * This class sends out email notifications for logging events.
 *
 * <p>Buffers events to avoid sending an email for each event. Buffered events are sent
 * 30 seconds after the last event, or immediately for events above the error level or when
 * the buffer is full.</p>
 */
public class LogbackSmtpAppender extends AppenderBase<ILoggingEvent> {
  /**
   * The buffer flushes on the next event once it holds more than this many, i.e. on the 129th.
   */
  private static final int sf_bufferSize = 128;

  private LogbackHtmlLayout m_htmLayout = new LogbackHtmlLayout();
  private String m_from;
  private String m_to;
  private String m_subject;

  private Message m_message;
  private String m_bufferSubject;
  /**
   * Holds events that share m_bufferSubject; one email is sent per subject run.
   */
  private List<LogbackEvent> m_buffer = new ArrayList<LogbackEvent>(sf_bufferSize);

  private Timer m_timer;
  private TimerTask m_timerTask;
  private Thread m_shutdownHook;


  public void setFrom(String from) {
    m_from = from;
  }

  public void setTo(String to) {
    m_to = to;
  }

  public void setSubject(String subject) {
    m_subject = subject;
  }


  /**
   * Called when this object is added to another appender.
   */
  @Override
  public void start() {
    // On any failure super.start() is skipped, so the appender stays stopped and only the error is
    // recorded.
    try {
      Object info[] = Mailer.getDefaultSmtpParams();
      m_message = Mailer.initializeMessage((String)info[0], (String)info[1], (Authenticator)info[2]);
      if (m_from != null) {
        m_message.setFrom(new InternetAddress(m_from));
      } else {
        m_message.setFrom();
      }

      if (m_to != null && m_to.length() > 0) {
        // Parsed strictly; the value may list several comma-separated addresses.
        m_message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(m_to, true));
      }

      if (m_subject != null) {
        // Placeholder subject; sendBuffer sets the real one for each email.
        m_message.setSubject(MimeUtility.encodeText(m_subject, "UTF-8", null));
      }

      // automatically flush out the buffer if the app shuts down before the buffer is sent
      if (m_shutdownHook == null) {
        m_shutdownHook = new ShutdownHook();
        Runtime.getRuntime().addShutdownHook(m_shutdownHook);
      }

      m_htmLayout.setContext(getContext());
      m_htmLayout.start();

      super.start();
    } catch (Exception ex) {
      addError("Error starting", ex);
    }
  }

  @Override
  public void stop() {
    super.stop();
    synchronized (this) {
      if (m_timer != null) {
        m_timer.cancel();
        m_timer = null;
        m_timerTask = null;
      }
      sendBuffer();
    }
    if (m_shutdownHook != null) {
      try {
        Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
      } catch (IllegalStateException ex) {
        // the JVM is already shutting down, so the hook runs anyway
      }
      m_shutdownHook = null;
    }
    m_htmLayout.stop();
  }


  /**
   * Performs SMTP appending.
   */
  @Override
  protected void append(ILoggingEvent event) {
    // Guards against a start() that failed before the message was built.
    if (m_message == null) {
      addError("SMTP appender has not been properly configured.");
      return;
    }

    // Each new event cancels the pending send, so the 30-second wait restarts from the latest
    // event.
    if (m_timerTask != null) {
      m_timerTask.cancel();
      m_timer.purge();
    }

    LogbackEvent lEvent = new LogbackEvent(event);
    String subject = lEvent.getSubject();
    // A different subject first flushes the events buffered under the old one.
    if (m_bufferSubject != null && !m_bufferSubject.equals(subject)) {
      sendBuffer();
    }

    m_buffer.add(lEvent);
    m_bufferSubject = subject;

    // if the error level is > than error, or if the buffer is > than 128, immediately send the
    // buffer. Otherwise set a time to send the buffer in 30 seconds.
    if (event.getLevel().levelInt > Level.ERROR_INT || m_buffer.size() > sf_bufferSize) {
      sendBuffer();
    } else {
      if (m_timerTask == null) {
        // Daemon timer so it does not keep the JVM alive; the shutdown hook sends what is left.
        m_timer = new Timer(true);
      }

      m_timerTask = new SendTask();
      // 30000 ms is the 30-second quiet period before the buffer is mailed.
      m_timer.schedule(m_timerTask, 30000);
    }
  }


  //
  //  STACKTRACE FORMATTING
  //
  //  Renders each throwable of the cause chain with its escaped stack frames.
  //
  public void render(StringBuilder sbuf, ILoggingEvent event) {
    // Walks the cause chain, rendering each throwable in turn.
    IThrowableProxy tp = event.getThrowableProxy();
    while (tp != null) {
      render(sbuf, tp);
      tp = tp.getCause();
    }
  }

  void render(StringBuilder sbuf, IThrowableProxy tp) {
    // at that level of recursion the stacktrace can't be null
    printFirstLine(sbuf, tp);
    int commonFrames = tp.getCommonFrames();
    StackTraceElementProxy[] stepArray = tp.getStackTraceElementProxyArray();
    // Frames shared with the enclosing throwable are skipped and summarised as a count instead.
    for (int i = 0; i < stepArray.length - commonFrames; i++) {
      StackTraceElementProxy step = stepArray[i];
      sbuf.append("\t")
          .append(Transform.escapeTags(step.toString()))
          .append(CoreConstants.LINE_SEPARATOR);
    }
    if (commonFrames > 0) {
      sbuf.append("\t... ").append(commonFrames)
          .append(" common frames omitted").append(CoreConstants.LINE_SEPARATOR);
    }
  }

  public void printFirstLine(StringBuilder sb, IThrowableProxy tp) {
    int commonFrames = tp.getCommonFrames();
    // A throwable with common frames is a cause, so it is labelled accordingly.
    if (commonFrames > 0) {
      sb.append("Caused by: ");
    }
    sb.append(tp.getClassName()).append(": ").append(Transform.escapeTags(tp.getMessage())).append(CoreConstants.LINE_SEPARATOR);
  }


  /**
   * Send the contents of the buffer as an e-mail message.
   */
  private void sendBuffer() {
    // The subject is cleared even when the buffer is empty, so a stale value cannot trigger a
    // flush later.
    String subject = m_bufferSubject;
    m_bufferSubject = null;

    if (m_buffer.size() == 0) {
      return;
    }

    // Create HTML
    StringBuilder sbuf = new StringBuilder()
        .append(m_htmLayout.getFileHeader());

    int len = m_buffer.size();
    for (int i = 0; i < len; i++) {
      // Message numbers are shown only when the email bundles more than one event.
      if (len > 1) {
        sbuf.append("<div style=\"font-weight: bold; background-color: #ddd; border: 1px dashed #999; margin: 1em 0 0 0; padding: 0 1em;\">Message #").append(i+1).append("</div>");
      }
      sbuf.append(m_htmLayout.doLayout(m_buffer.get(i)));
    }

    sbuf.append(m_htmLayout.getFileFooter());

    try {
      // Create SUBJECT
      StringBuilder subjBuilder = new StringBuilder().append(m_subject);
      if (subject != null) {
        subjBuilder.append(": ").append(subject);
      }
      // The event count, e.g. " (3)", is appended to the subject for bundled emails.
      if (len > 1) {
        subjBuilder.append(" (").append(len).append(")");
      }
      m_message.setSubject(MimeUtility.encodeText(subjBuilder.toString(), "UTF-8", null));

      // Create BODY
      MimeBodyPart part;
      try {
        // We must always use the "quoted-printable" encoding.
        // Indeed, non ASCII-7 characters used (e.g. accented characters will
        // appear as question marks.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(MimeUtility.encode(os, "quoted-printable"), "UTF-8");
        writer.write(sbuf.toString());
        writer.close();

        InternetHeaders headers = new InternetHeaders();
        headers.setHeader("Content-Type", "text/html; charset=UTF-8");
        headers.setHeader("Content-Transfer-Encoding", "quoted-printable");

        part = new MimeBodyPart(headers, os.toByteArray());
      } catch (Exception ex) {
        // If everything else has failed use simplest encoding (us-ascii) available
        for (int i = 0; i < sbuf.length(); i++) {
          // Fallback body is plain text/html: every non-ASCII char becomes '?'.
          if (sbuf.charAt(i) >= 0x80) {
            sbuf.setCharAt(i, '?');
          }
        }
        part = new MimeBodyPart();
        part.setContent(sbuf.toString(), "text/html");
      }

      Multipart mp = new MimeMultipart();
      mp.addBodyPart(part);
      m_message.setContent(mp);

      // Send it off
      m_message.setSentDate(new Date());
      Transport.send(m_message);
      // The buffer is emptied only after a successful send; on failure the events stay and go out
      // with the next send.
      m_buffer.clear();
    } catch (Exception ex) {
      addError("Error sending email notification", ex);
    }
  }


  /**
   * Shutdown hook that flushes out the buffer if the program ends before
   * the buffer is sent.
   */
  private class ShutdownHook extends Thread {
    /**
     * Registered on start() and removed on stop().
     */
    @Override
    public void run() {
      synchronized (LogbackSmtpAppender.this) {
        sendBuffer();
      }
    }
  }


  /**
   * Timer task that sends the contents of the buffer after a given amount of time.
   */
  private class SendTask extends TimerTask {
    @Override
    public void run() {
      synchronized (LogbackSmtpAppender.this) {
        sendBuffer();
      }
    }
  }
}
