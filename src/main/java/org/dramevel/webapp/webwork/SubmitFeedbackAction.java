/*
 * Handles a feedback form: execute mails the typed name, address, subject and message, plus the
 * browser's user-agent and the page the user came from, to a configured recipient, then may mail a
 * confirmation back to the sender. Mail settings come from action parameters and message templates
 * from text resources. Form fields are trimmed as they are bound, and a logged-in user fills in or
 * annotates missing sender details. load only seeds the x and y values.
 */
package org.dramevel.webapp.webwork;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.text.MessageFormat;

import javax.mail.SendFailedException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.user.User;
import org.dramevel.util.Mailer;
import org.dramevel.web.HtmlUtils;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitFeedbackAction extends BasicAction implements Parameterizable {
  private static final Logger sf_logger = LoggerFactory.getLogger(SubmitFeedbackAction.class);

  /**
   * Keys looked up in getParams(), the parameters supplied through Parameterizable; the
   * confirmation.ignore value is parsed as a boolean.
   */
  private static final String PARAM_NOTIFICATION_HOST = "notification.host";
  private static final String PARAM_NOTIFICATION_SENDER_EMAIL = "notification.sender.email";
  private static final String PARAM_NOTIFICATION_RECIPIENT_EMAIL = "notification.recipient.email";
  private static final String PARAM_CONFIRMATION_IGNORE = "confirmation.ignore";
  private static final String PARAM_CONFIRMATION_SENDER_NAME = "confirmation.sender.name";
  private static final String PARAM_CONFIRMATION_SENDER_EMAIL = "confirmation.sender.email";

  /**
   * Keys into the action's text resources, used as MessageFormat patterns for the two mails.
   */
  private static final String NOTIFICATION_SUBJECT = "notification.subject";
  private static final String NOTIFICATION_FORMAT = "notification.format";
  private static final String CONFIRMATION_SUBJECT = "confirmation.subject";
  private static final String CONFIRMATION_FORMAT = "confirmation.format";

  private String m_name;
  private String m_email;
  private String m_subject;
  private String m_message;
  private int m_x;
  private int m_y;
  private int m_total;

  public String getName() {
    return m_name;
  }

  /**
   * Trims the bound value, so a null argument throws NullPointerException; the same holds for the
   * email, subject and message setters.
   */
  public void setName(String displayName) {
    m_name = displayName.trim();
  }

  public String getEmail() {
    return m_email;
  }

  public void setEmail(String email) {
    m_email = email.trim();
  }

  public String getSubject() {
    return m_subject;
  }

  public void setSubject(String subject) {
    m_subject = subject.trim();
  }

  public String getMessage() {
    return m_message;
  }

  public void setMessage(String message) {
    m_message = message.trim();
  }


  public int getX() {
    return m_x;
  }


  public void setX(int x) {
    m_x = x;
  }


  public int getY() {
    return m_y;
  }


  public void setY(int y) {
    m_y = y;
  }


  public int getTotal() {
    return m_total;
  }

  public void setTotal(int total) {
    m_total = total;
  }


  /**
   * Sets x to the clock's milliseconds modulo 100 (0 to 99) and y to milliseconds modulo 10 plus 1
   * (1 to 10); the clock is read twice, so the two values may come from different readings.
   */
  public String load() {
    m_x = (int)(System.currentTimeMillis() % 100);
    m_y = (int)(System.currentTimeMillis() % 10) + 1;
    return SUCCESS;
  }


  public String execute() {
    User m_user = getUser();

    Object[] notificationSubjectArgs = new Object[] {
        m_subject,
        getParams().get(PARAM_NOTIFICATION_HOST)};

    // Filled as 0 sender name, 1 sender email, 2 subject, 3 message, 4 user-agent and 5
    // originating URL, then passed as the arguments of the notification format.
    Object[] notificationArgs = new Object[6];
    String from_name = m_name;
    if (StringUtils.isNotEmpty(from_name)) {
      if (m_user != null) {
        notificationArgs[0] = from_name + " (" + m_user.getName() + ")";
      } else {
        notificationArgs[0] = from_name;
      }
    } else {
      // With no typed name, the logged-in user's name becomes the From name; with neither,
      // from_name stays as bound and slot 0 reads "Unknown".
      if (m_user != null) {
        notificationArgs[0] = "Unknown (" + m_user.getName() + ")";
        from_name = m_user.getName();
      } else {
        notificationArgs[0] = "Unknown";
      }
    }
    // Stays null only when no email was typed and nobody is logged in, and a null value later
    // skips the confirmation mail.
    String confReceiverEmail = null;
    String fromEmail;
    if (StringUtils.isNotEmpty(m_email)) {
      fromEmail = m_email;
      confReceiverEmail = m_email;
      if (m_user != null) {
        notificationArgs[1] = m_email + " (" + m_user.getEmail() + ")";
      } else {
        notificationArgs[1] = m_email;
      }
    } else {
      if (m_user != null) {
        notificationArgs[1] = "Unknown (" + m_user.getEmail() + ")";
        fromEmail = m_user.getEmail();
        confReceiverEmail = m_user.getEmail();
      } else {
        notificationArgs[1] = "Unknown";
        // With no address from the form or a user, the configured notification sender is used as
        // From.
        fromEmail = (String) getParams().get(PARAM_NOTIFICATION_SENDER_EMAIL);
      }
    }


    notificationArgs[2] = m_subject;
    notificationArgs[3] = m_message;
    HttpServletRequest request = ServletActionContext.getRequest();
    notificationArgs[4] = request.getHeader("user-agent");
    if (StringUtils.isNotEmpty(getRedirect())) {
      StringBuilder pathBuf = new StringBuilder();
      pathBuf.append("http://").append(request.getServerName());
      if (request.getServerPort() != 80) {
        pathBuf.append(":").append(request.getServerPort());
      }
      pathBuf.append(HtmlUtils.urlDecode(getRedirect()));
      notificationArgs[5] = pathBuf.toString();
    } else {
      notificationArgs[5] = "Unknown";
    }

    try {
      try {
        // Subject and message are formatting arguments, not patterns, so braces or quotes typed by
        // the user appear literally.
        Mailer.sendMsgBySmtp(
            fromEmail,
            from_name,
            (String)getParams().get(PARAM_NOTIFICATION_RECIPIENT_EMAIL),
            MessageFormat.format(getText(NOTIFICATION_SUBJECT), notificationSubjectArgs),
            MessageFormat.format(getText(NOTIFICATION_FORMAT), notificationArgs));
      } catch (PgkbException ex) {
        // Retries once with the configured sender when the mail server rejected addresses, which
        // covers a bad From typed by the user; any other failure, or a From that already equals
        // the configured sender, is rethrown.
        boolean resent = false;
        if (ex.getCause() instanceof SendFailedException) {
          if (ex.getCause().getMessage() != null && ex.getCause().getMessage().contains("Invalid Addresses")) {
            String baseEmail = (String)getParams().get(PARAM_NOTIFICATION_SENDER_EMAIL);
            if (!baseEmail.equals(fromEmail)) {
              sf_logger.warn("Bad from email (" + fromEmail + "), using default");
              resent = true;
              Mailer.sendMsgBySmtp(
                  baseEmail,
                  from_name,
                  (String)getParams().get(PARAM_NOTIFICATION_RECIPIENT_EMAIL),
                  MessageFormat.format(getText(NOTIFICATION_SUBJECT), notificationSubjectArgs),
                  MessageFormat.format(getText(NOTIFICATION_FORMAT), notificationArgs));
            }
          }
        }
        if (!resent) {
          throw ex;
        }
      }
    } catch (Exception ex) {
      // Any failure here, including one in the retry, records an action error and sends the user
      // back to the form with INPUT.
      addActionError("Cannot send feedback e-mail", null, ex, true);
      return INPUT;
    }

    try {
      if (confReceiverEmail != null) {
        // parseBoolean yields false for a missing parameter, so confirmations are sent unless
        // confirmation.ignore is "true" in any case.
        if (!Boolean.parseBoolean((String)getParams().get(PARAM_CONFIRMATION_IGNORE))) {
          Mailer.sendMsgBySmtp(
              (String)getParams().get(PARAM_CONFIRMATION_SENDER_EMAIL),
              (String)getParams().get(PARAM_CONFIRMATION_SENDER_NAME),
              confReceiverEmail,
              getText(CONFIRMATION_SUBJECT),
              MessageFormat.format(getText(CONFIRMATION_FORMAT), m_message));
        }
      }
    } catch (Exception ex) {
      // The notification has already been sent at this point, so a failed confirmation still
      // returns INPUT after the feedback was delivered.
      addActionError("Cannot send feedback confirmation e-mail", null, ex, false);
      return INPUT;
    }
    return SUCCESS;
  }
}
