/*
 * Sends e-mails about uploads and submission updates through Mailer over SMTP. Confirmations go to
 * the submitting user's address, while notifications pass the user's address together with a
 * single configured recipient. Message texts are looked up by key in the TextProvider and filled
 * in with MessageFormat. Senders, hosts and switches come from the parameters map given to the
 * constructor. Each method logs a PgkbException from Mailer instead of throwing it.
 */
package org.dramevel.webapp.webwork.submission;

import com.opensymphony.xwork.TextProvider;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.User;
import org.dramevel.util.Mailer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationSender {

  /**
   * Keys into the parameters map; sender, recipient and ignore values are cast to String when
   * read, while host and FQDN are passed as format arguments.
   */
  private static final String PARAM_PREVIEW_FQDN = "preview.fqdn";
  private static final String PARAM_CONFIRMATION_IGNORE = "confirmation.ignore";
  private static final String PARAM_CONFIRMATION_SENDER_NAME = "confirmation.sender.name";
  private static final String PARAM_CONFIRMATION_SENDER_EMAIL = "confirmation.sender.email";
  private static final String PARAM_NOTIFICATION_HOST = "notification.host";
  private static final String PARAM_NOTIFICATION_SENDER_NAME = "notification.sender.name";
  private static final String PARAM_NOTIFICATION_SENDER_EMAIL = "notification.sender.email";
  private static final String PARAM_NOTIFICATION_RECIPIENT_EMAIL = "notification.recipient.email";

  /**
   * Update methods append their update key, so a key "x" reads "confirmation.subject.x" and
   * "confirmation.message.x".
   */
  private static final String CONFIRMATION_SUBJECT_PREFIX = "confirmation.subject.";
  private static final String CONFIRMATION_MESSAGE_PREFIX = "confirmation.message.";
  private static final String CONFIRMATION_SUBJECT_UPLOAD = CONFIRMATION_SUBJECT_PREFIX + "upload";
  private static final String CONFIRMATION_FORMAT_UPLOAD = CONFIRMATION_MESSAGE_PREFIX + "upload";

  private static final String NOTIFICATION_SUBJECT_UPLOAD = "notification.subject.upload";
  private static final String NOTIFICATION_MESSAGE_UPLOAD = "notification.message.upload";

  private static final String NOTIFICATION_SUBJECT_UPDATE = "notification.subject.update";
  private static final String NOTIFICATION_MESSAGE_UPDATE = "notification.message.update";
  private static final String TEXT_SUBMISSION = "text.submission";
  private static final String TEXT_RESUBMISSION = "text.resubmission";

  //Prefix's to Subject/Message for Submission Update
  private static final String TEXT_UPDATE_SUBJECT_PREFIX = "text.update.subject.";
  private static final String TEXT_UPDATE_MESSAGE_PREFIX = "text.update.message.";


  private static final Logger sf_logger = LoggerFactory.getLogger(NotificationSender.class);

  private TextProvider m_textProvider;
  /**
   * Raw map of settings, read by key on each send.
   */
  private Map m_parameters;


  public NotificationSender(TextProvider textProvider, Map parameters) {
    m_textProvider = textProvider;
    m_parameters = parameters;
  }


  public void sendConfirmation(User user, String fileName, boolean isResubmit, String submissionId) {
    // Boolean.parseBoolean gives false for null or any text other than "true" (in any case), so
    // confirmations are sent unless the setting is "true".
    if (!Boolean.parseBoolean((String) m_parameters.get(PARAM_CONFIRMATION_IGNORE))) {
      try {
        // Positions {0} to {4} of the message template: user name, submission or resubmission
        // word, file name, submission id, preview host.
        Object[] confirmationArgs = {user.getName(),
            isResubmit ? m_textProvider.getText(TEXT_RESUBMISSION) : m_textProvider.getText(TEXT_SUBMISSION),
            fileName,
            submissionId,
            m_parameters.get(PARAM_PREVIEW_FQDN)
        };
        Mailer.sendMsgBySmtp(
            (String) m_parameters.get(PARAM_CONFIRMATION_SENDER_EMAIL),
            (String) m_parameters.get(PARAM_CONFIRMATION_SENDER_NAME),
            user.getEmail(),
            m_textProvider.getText(CONFIRMATION_SUBJECT_UPLOAD),
            MessageFormat.format(m_textProvider.getText(CONFIRMATION_FORMAT_UPLOAD), confirmationArgs)
        );
      }
      catch (PgkbException ex) {
        sf_logger.error("Cannot send upload confirmation e-mail", ex);
      }
    }
  }


  /**
   * Not subject to confirmation.ignore; it sends whenever it is called.
   */
  public void sendNotification(User user, String fileName, boolean isResubmit,
                               String submissionId, SubmissionType type, String description) {
    try {
      String submissionString = submissionId;
      if (isResubmit) {
        // Example: id "S1" on resubmission becomes "S1 (" + resubmission text + ")", used in both
        // subject and message.
        submissionString += " (" + m_textProvider.getText(TEXT_RESUBMISSION) + ")";
      }
      Object[] notificationSubjectArgs = {submissionString, user.getUserId(),
          m_parameters.get(PARAM_NOTIFICATION_HOST)};
      // A null or empty description becomes "", so the template does not print "null".
      Object[] notificationMsgArgs = {user.getName(), user.getUserId(), type.getDisplayName(), submissionString,
          fileName, StringUtils.isEmpty(description) ? "" : description};

      // Uses the overload with a recipient array of one configured address and a trailing null.
      Mailer.sendMsgBySmtp(
          (String) m_parameters.get(PARAM_NOTIFICATION_SENDER_EMAIL),
          (String) m_parameters.get(PARAM_NOTIFICATION_SENDER_NAME),
          user.getEmail(),
          new String[]{(String) m_parameters.get(PARAM_NOTIFICATION_RECIPIENT_EMAIL)},
          MessageFormat.format(m_textProvider.getText(NOTIFICATION_SUBJECT_UPLOAD), notificationSubjectArgs),
          MessageFormat.format(m_textProvider.getText(NOTIFICATION_MESSAGE_UPLOAD), notificationMsgArgs),
          null);
    }
    catch (PgkbException ex) {
      sf_logger.error("Cannot send upload notification e-mail", ex);
    }
  }


  /**
   * The update key selects both the subject and the message template; the subject gets {0} as the
   * submission id, and the message gets the user name and the id.
   */
  public void sendUpdateConfirmation(User user, Submission submission, String updateKey) {
    if (!Boolean.parseBoolean((String) m_parameters.get(PARAM_CONFIRMATION_IGNORE))) {
      try {
        Object[] subjectArgs = {submission.getSubmissionId()};
        Object[] messageArgs = {user.getName(), submission.getSubmissionId()};

        Mailer.sendMsgBySmtp(
            (String) m_parameters.get(PARAM_CONFIRMATION_SENDER_EMAIL),
            (String) m_parameters.get(PARAM_CONFIRMATION_SENDER_NAME),
            user.getEmail(),
            MessageFormat.format(m_textProvider.getText(CONFIRMATION_SUBJECT_PREFIX + updateKey), subjectArgs),
            MessageFormat.format(m_textProvider.getText(CONFIRMATION_MESSAGE_PREFIX + updateKey), messageArgs));
      }
      catch (PgkbException ex) {
        sf_logger.error("Cannot send " + updateKey + " confirmation e-mail", ex);
      }
    }
  }


  public void sendUpdateNotification(User user, Submission submission, String updateKey) {
    // Built before the try, so only sending is covered by the catch; the key-specific texts fill
    // {1} of the subject and {2} of the message.
    Object[] subjectArgs = {submission.getSubmissionId(), m_textProvider.getText(TEXT_UPDATE_SUBJECT_PREFIX + updateKey),
        m_parameters.get(PARAM_NOTIFICATION_HOST)};
    Object[] messageArgs = {user.getName(), user.getUserId(), m_textProvider.getText(TEXT_UPDATE_MESSAGE_PREFIX + updateKey),
        submission.getSubmissionId()};
    try {
      Mailer.sendMsgBySmtp(
          (String) m_parameters.get(PARAM_NOTIFICATION_SENDER_EMAIL),
          (String) m_parameters.get(PARAM_NOTIFICATION_SENDER_NAME),
          user.getEmail(),
          new String[]{(String) m_parameters.get(PARAM_NOTIFICATION_RECIPIENT_EMAIL)},
          MessageFormat.format(m_textProvider.getText(NOTIFICATION_SUBJECT_UPDATE), subjectArgs),
          MessageFormat.format(m_textProvider.getText(NOTIFICATION_MESSAGE_UPDATE), messageArgs),
          null);
    }
    catch (PgkbException ex) {
      sf_logger.error("Cannot send " + updateKey + " notification e-mail", ex);
    }
  }
}
