package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.Mailer;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.UserRequired;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCommentAction extends AbstractLoadSubmissionAction implements UserRequired {

  //--------------------------------------------------------------------------
  //--Constants
  //--------------------------------------------------------------------------

  /** Core logger. */
  private static final Logger sf_logger = LoggerFactory.getLogger(AddCommentAction.class);

  /** The site portions of the view URL, for notification e-mails. */
  private static final String PARAM_PREVIEW_FQDN = "preview.fqdn";

  /** The host to use when rendering notification e-mails. */
  private static final String PARAM_NOTIFICATION_HOST = "notification.host";

  /** The sender's name to use in notification e-mails. */
  private static final String PARAM_NOTIFICATION_SENDER_NAME = "notification.sender.name";

  /** The sender's e-mail to use in notification e-mails. */
  private static final String PARAM_NOTIFICATION_SENDER_EMAIL = "notification.sender.email";

  /** The recipient's e-mail to use in notification e-mails. */
  private static final String PARAM_NOTIFICATION_RECIPIENT_EMAIL = "notification.recipient.email";

  /** The general prefix to use when rendering the notification subjects. Ex: [SUBMISSIONS]. */
  private static final String PARAM_NOTIFICATION_SUBJECT_PREFIX = "notification.subject.prefix";

  /** Parameter to determine if the submitter, the user and the PIs should be left out of the notification. */
  private static final String PARAM_CONFIRMATION_IGNORE = "confirmation.ignore";

  /** A java.text.MessageFormat pattern to use when rendering notification subject lines. */
  private static final String NOTIFICATION_SUBJECT = "notification.subject";

  /** A java.text.MessageFormat pattern to use when rendering notification messages. */
  private static final String NOTIFICATION_FORMAT = "notification.format";

  //--------------------------------------------------------------------------
  //--Fields
  //--------------------------------------------------------------------------

  /** The free-form comment to record in the submission history for the submission. */
  private String m_comment;

  //--------------------------------------------------------------------------
  //--Setter/Getter
  //--------------------------------------------------------------------------

  public String getComment() {
    return m_comment;
  }

  public void setComment(String value) {
    // A blank comment is stored as a null note.
    m_comment = StringUtils.trimToNull(value);
  }

  //--------------------------------------------------------------------------
  //--Business Logic
  //--------------------------------------------------------------------------

  @Override
  public void validate() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    // View privilege on any of the submission's projects is enough to comment.
    if (! UserUtils.hasViewPrivilege(getUser(), getObject().getProjects())) {
      addActionError(getText("err.privs"));
    }
  }

  @Override
  public String execute() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Start");
    }

    User user = getUser();
    Submission submission = getObject();
    try {

      // create a new DbSubmissionEvent with a comment
      Session session = getHibernateSession();
      SubmissionEvent event = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      event.setSubmitter(user);
      event.setTimestamp(new Date());

      event.setNote(m_comment);
      event.setType(SubmissionEventType.COMMENT);

      submission.addHistory(event);

      // The comment is committed before any mail is sent, so a mail failure does not undo it and
      // the action still returns SUCCESS.
      HibernateUtils.commit(session);

    } catch (PgkbException ex) {
      addActionError(ex);
      return INPUT;
    }

    try {

      // send the notification e-mails
      Map<String, Object> params = getParams();
      List<String> recipients = Lists.newArrayList();
      // The configured recipient is always first in the list.
      recipients.add((String)params.get(PARAM_NOTIFICATION_RECIPIENT_EMAIL));

      // if this isn't set, then we should add the submitter and all-PI's for good measure
      if (!Boolean.parseBoolean((String)params.get(PARAM_CONFIRMATION_IGNORE))) {

        SubmissionEvent lastSubmitEvent = SubmissionUtils.getLastSubmissionEvent(submission.getHistory());
        // lastSubmitEvent is null when the history has no submission event. The submitter is
        // skipped when they are the commenter, because the commenter is added next.
        if (lastSubmitEvent != null && !user.getEmail().equals(lastSubmitEvent.getSubmitter().getEmail())) {
          recipients.add(lastSubmitEvent.getSubmitter().getEmail());
        }

        // add user as a dupe
        recipients.add(user.getEmail());

        for (Project project : submission.getProjects()) {
          // PIs whose address is already in the list are not added again.
          if (project.getPrincipalInvestigator() != null && !recipients.contains(project.getPrincipalInvestigator().getEmail())) {
            recipients.add(project.getPrincipalInvestigator().getEmail());
          }
        }
      }

      // These are MessageFormat arguments for the subject pattern: {0} submission ID, {1} user ID,
      // {2} host.
      Object[] notificationSubjectArgs = {
          submission.getSubmissionId(),
          user.getUserId(),
          params.get(PARAM_NOTIFICATION_HOST)
      };

      Object[] notificationArgs = {
          submission.getSubmissionId(), // Submission ID
          user.getUserId(),             // User that did the comment
          m_comment,                    // The comment to send
          params.get(PARAM_PREVIEW_FQDN) // Site URL
      };

      Mailer.sendMsgBySmtp(
          (String)params.get(PARAM_NOTIFICATION_SENDER_EMAIL),
          (String)params.get(PARAM_NOTIFICATION_SENDER_NAME),
          user.getEmail(),
          convertToStringArray(recipients),
          params.get(PARAM_NOTIFICATION_SUBJECT_PREFIX) + " " + MessageFormat.format(getText(NOTIFICATION_SUBJECT), notificationSubjectArgs),
          MessageFormat.format(getText(NOTIFICATION_FORMAT), notificationArgs),
          null
      );

    } catch (PgkbException ex) {
      sf_logger.error("Cannot send comment notification e-mail", ex);
    }

    // don't leave this lying around
    m_comment = null;
    return SUCCESS;
  }


  /**
   * Converts a List of Strings to a String[].
   */
  private String[] convertToStringArray(List<String> list) {
    // The recipient order is kept, so the configured recipient stays first.
    String[] array = new String[list.size()];
    Iterator<String> it = list.iterator();
    int x = 0;
    while (it.hasNext()) {
      array[x] = it.next();
      x++;
    }
    return array;
  }
}
