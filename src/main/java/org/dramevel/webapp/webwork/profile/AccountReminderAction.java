package org.dramevel.webapp.webwork.profile;

import com.opensymphony.xwork.config.entities.Parameterizable;

import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.List;

import org.hibernate.Session;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserStatus;
import org.dramevel.util.Mailer;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles resetting the password and sending out an account reminder.
 * <p>
 * The reminder sender and account reminder subject and message must be
 * configured. The message must include four parameters: 0 is the user's name,
 * 1 is the user's user id, 2 is the password, and 3 is the admin email
 * address.
 */

public class AccountReminderAction extends BasicAction implements Parameterizable, HibernateAware {

  private static final Logger sf_logger = LoggerFactory.getLogger(AccountReminderAction.class);
  private static final SecureRandom sf_random = new SecureRandom();
  private static final String PASSWORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  public static final String PARAM_REMINDER_SENDER = "reminder.sender";
  public static final String PROP_REMINDER_SUBJECT = "reminder.subject";
  public static final String PROP_REMINDER_MESSAGE = "reminder.message";

  private String m_email;

  /**
   * Checks that a user with the email address exists and is approved, and that
   * the reminder sender and message are configured, then resets the password
   * and emails it to the user.
   *
   * @return input if the user does not exist or the reminder is not
   *         properly configured, otherwise success
   */

  public String execute() {

    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Sending out account reminder");
    }

    if (m_email == null) {
      addFieldError("email", "error.prop.email.invalid");
      return INPUT;
    }

    if (getParams().get(PARAM_REMINDER_SENDER) == null || getText(PROP_REMINDER_SUBJECT) == null || PROP_REMINDER_SUBJECT.equals(getText(PROP_REMINDER_SUBJECT)) || getText(PROP_REMINDER_MESSAGE) == null || PROP_REMINDER_MESSAGE.equals(getText(PROP_REMINDER_MESSAGE))) {
      addActionError("Reminder sender/message not configured", null, null, true);
      return INPUT;
    }

    try {

      // check that the email address is valid

      Session session = getHibernateSession();
      List results = session.createQuery("from DbUser u where u.email=?").setString(0, m_email).list();
      if (results.size() != 1) {
        addFieldError("email", "No users found with this E-Mail Address.");
        return INPUT;
      }

      // we should have exactly one result

      User user = (User) results.get(0);

      // make sure that the person has not been denied or retired

      if (user.getStatus() == UserStatus.DENIED || user.getStatus() == UserStatus.RETIRED || user.getStatus() == UserStatus.NOT_APPROVED) {
        addActionError(getText("err.email.notApproved"));
        return INPUT;
      }

      // update the password to a temporary value and email them the password.
      // reset to a randomly generated password

      StringBuilder pwdBuilder = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        pwdBuilder.append(PASSWORD_CHARS.charAt(sf_random.nextInt(PASSWORD_CHARS.length())));
      }
      String password = pwdBuilder.toString();
      user.setPassword(UserUtils.encryptPassword(password));

      HibernateUtils.commit(session);

      Object args[] = {user.getName(), user.getUserId(), password, getParams().get(PARAM_REMINDER_SENDER)};
      Mailer.sendMsgBySmtp((String) getParams().get(PARAM_REMINDER_SENDER), "DrameVel", m_email, getText(PROP_REMINDER_SUBJECT), MessageFormat.format(getText(PROP_REMINDER_MESSAGE), args));

    } catch (Exception ex) {
      addActionError("Error sending reminder", null, ex, true);
    }

    if (hasErrors()) {
      return INPUT;
    }

    return SUCCESS;
  }

  public String getEmail() {
    return m_email;
  }

  public void setEmail(String email) {
    m_email = email.trim();
  }
}
