/*
 * Sends plain-text or single-attachment e-mail over SMTP, either through static methods that read
 * server settings from Global properties or through an instance built with fixed server details.
 * Both paths converge on doWork, which builds a MimeMessage via initializeMessage, fills in
 * recipients, sender, reply-to, subject and body, then hands it to Transport.send.
 * initializeMessage writes connection settings under a property prefix derived from the protocol,
 * defaulting to mail.smtp, and enables STARTTLS. Credentials travel as an Authenticator, created
 * only when a user name is set (the constructor also requires a password). Failures are wrapped in
 * PgkbException and logged with the TO list.
 */
package org.dramevel.util;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.dramevel.Global;
import org.dramevel.exception.PgkbException;
import org.slf4j.LoggerFactory;

/**
 * Tools for sending e-mail.
 *
 */
public class Mailer {
  /**
   * Null unless the constructor got both a non-blank user and password, in which case send goes
   * unauthenticated and initializeMessage leaves out the auth property.
   */
  private Authenticator m_authenticator;
  /**
   * Optional; when null, initializeMessage uses mail.smtp as the property prefix.
   */
  private String m_smtpProtocol;
  private String m_smtpServer;


  /**
   * Creates a {@link Mailer} for the given SMTP server.
   */
  public Mailer(String protocol, String server, String user, String password) {
    m_smtpProtocol = protocol;
    m_smtpServer = server;
    // Both values must be non-blank; otherwise m_authenticator stays null.
    if (StringUtils.isNotBlank(user) && StringUtils.isNotBlank(password)) {
      m_authenticator = new SmtpAuthenticator(new PasswordAuthentication(user, password));
    }
  }


  /**
   * Sends a message using the default mail.smtp properties.
   */
  public static void sendMsgBySmtp(String from, String fromName, String to, String subject, String message) throws PgkbException {
    // Wraps the single recipient in a one-element array and passes no reply-to or attachment.
    sendMsgBySmtp(from, fromName, null, new String[] {to}, subject, message, null);
  }


  /**
   * Sends a message using the default mail.smtp properties.
   */
  public static void sendMsgBySmtp(String from, String fromName, String replyTo, String[] toList, String subject, String message, File attachment) throws PgkbException {
    // The array layout is fixed at index 0 protocol, 1 host, 2 authenticator (possibly null), and
    // these casts depend on that order.
    Object[] info = getDefaultSmtpParams();
    doWork((String)info[0],(String)info[1],(Authenticator)info[2], from, fromName, replyTo, toList, null, null, subject, message, attachment);
  }


  /**
   * Gets the properties for the default SMTP server.
   */
  public static Object[] getDefaultSmtpParams() throws PgkbException {
    Authenticator authenticator = null;
    try {
      // stripToNull turns blank settings into null, so an empty mail.smtp.protocol falls back to
      // the mail.smtp prefix in initializeMessage.
      String smtpProtocol = StringUtils.stripToNull(Global.getProperty("mail.smtp.protocol"));
      String smtpHost = StringUtils.stripToNull(Global.getProperty("mail.smtp.host"));
      String user = StringUtils.stripToNull(Global.getProperty("mail.smtp.user"));
      String password = StringUtils.stripToNull(Global.getProperty("mail.smtp.password"));

      // Only the user is checked, so a missing password still yields an authenticator, carrying a
      // null password.
      if (StringUtils.isNotBlank(user)) {
        authenticator = new SmtpAuthenticator(new PasswordAuthentication(user, password));
      }
      return new Object[] { smtpProtocol, smtpHost, authenticator };
    }
    catch (MissingResourceException ex) {
      throw new PgkbException("Undefined property", ex);
    }
  }


  /**
   * Gets a {@link Message} object.
   */
  public static Message initializeMessage(String smtpProtocol, String smtpHost, Authenticator authenticator) {
    String prefix = "mail.smtp";
    Properties props = new Properties();
    Session session = Session.getInstance(props, authenticator);
    if (smtpProtocol != null) {
      props.put("mail.transport.protocol", smtpProtocol);
      session.setProtocolForAddress("rfc822", smtpProtocol);
      // For example, protocol "smtps" produces keys such as mail.smtps.host and mail.smtps.port.
      prefix = "mail." + smtpProtocol;
    }
    props.put(prefix + ".host", smtpHost);
    // Port and localhost are always read from the mail.smtp.* settings, even when a different
    // protocol sets the prefix they are stored under.
    String port = Global.getProperty("mail.smtp.port");
    if (StringUtils.isNotBlank(port)) {
      props.put(prefix + ".port", port);
    }

    String localhost = Global.getProperty("mail.smtp.localhost");
    if (StringUtils.isNotBlank(localhost)) {
      props.put(prefix + ".localhost", localhost);
    }
    if (authenticator != null) {
      props.put(prefix + ".auth", "true");
    }
    // STARTTLS is requested for every message, whatever the protocol or authentication.
    props.put(prefix + ".starttls.enable", "true");
    return new MimeMessage(session);
  }


  /**
   * Actually does all of the work related to sending e-mail.
   */
  private static void doWork(String smtpProtocol,
      String smtpHost,
      Authenticator authenticator,
      String from, 
      String fromName,
      String replyTo,
      String[] toList, 
      String[] ccList, 
      String[] bccList, 
      String subject,
      String message,
      File attachment) throws PgkbException {

    // Checked before any message is built, so a null sender fails with NullPointerException rather
    // than PgkbException.
    if (from == null) {
      throw new NullPointerException("Sender's e-mail address cannot be null");
    }

    // Set by every catch so the finally block logs the failed recipients before the wrapped
    // exception propagates; on success nothing is logged.
    boolean gotError = false;
    try {
      Message newMessage = initializeMessage(smtpProtocol, smtpHost, authenticator);
      // toList must be non-null, while the CC and BCC lists are optional and skipped when null.
      InternetAddress[] _toList = new InternetAddress[toList.length];

      for (int i = 0; i < toList.length; i++) {
        _toList[i] = new InternetAddress(toList[i]);
      }

      newMessage.setRecipients(Message.RecipientType.TO, _toList);

      if (ccList != null) {
        InternetAddress[] _ccList = new InternetAddress[ccList.length];

        for (int i = 0; i < ccList.length; i++) {
          _ccList[i] = new InternetAddress(ccList[i]);
        }

        newMessage.setRecipients(Message.RecipientType.CC, _ccList);
      }

      if (bccList != null) {
        InternetAddress[] _bccList = new InternetAddress[bccList.length];

        for (int i = 0; i < bccList.length; i++) {
          _bccList[i] = new InternetAddress(bccList[i]);
        }

        newMessage.setRecipients(Message.RecipientType.BCC, _bccList);
      }

      // Supplying a display name uses the InternetAddress constructor that may encode it, which is
      // where UnsupportedEncodingException can arise.
      if (!StringUtils.isEmpty(fromName)) {
        newMessage.setFrom(new InternetAddress(from, fromName));
      }
      else {
        newMessage.setFrom(new InternetAddress(from));
      }

      if (!StringUtils.isEmpty(replyTo)) {
        Address[] replyToList = { new InternetAddress(replyTo) };
        newMessage.setReplyTo(replyToList);        
      }
      
      newMessage.setSubject(subject);
      newMessage.setSentDate(new Date(System.currentTimeMillis()));

      // With an attachment the body becomes a two-part multipart, the text as text/plain followed
      // by the file under its own name; without one, the text is set directly.
      if (attachment != null) {
        // Create the Multipart.  Add BodyParts to it.
        MimeMultipart mp = new MimeMultipart();

        // Create first part of Multipart: text
        MimeBodyPart b1 = new MimeBodyPart();
        b1.setContent(message, "text/plain");
        mp.addBodyPart(b1);

        // Create second BodyPart: the attachment.
        MimeBodyPart b2 = new MimeBodyPart();
        FileDataSource fds = new FileDataSource(attachment);
        b2.setDataHandler(new DataHandler(fds));
        b2.setFileName(attachment.getName());
        mp.addBodyPart(b2);

        // Attach the entire body
        newMessage.setContent(mp);
        newMessage.saveChanges();
      }
      else {
        newMessage.setText(message);
      }

      Transport.send(newMessage);
    }
    catch (NoSuchProviderException nspe) {
      // NoSuchProviderException and AddressException are subclasses of MessagingException, so they
      // are caught ahead of it to get their own messages.
      gotError = true;
      throw new PgkbException("SMTP provider cannot be found", nspe);
    }
    catch (AddressException ae) {
      gotError = true;
      StringBuilder sb = new StringBuilder(256).append("AddressException thrown while attempting to send mail to: ");
      Joiner.on(", ").appendTo(sb, toList);
      throw new PgkbException(sb.toString(), ae);
    }
    catch (MessagingException me) {
      gotError = true;
      StringBuilder sb = new StringBuilder(256).append("MessagingException thrown while attempting to send mail to: ");
      Joiner.on(", ").appendTo(sb, toList);
      throw new PgkbException(sb.toString(), me);
    }
    catch (UnsupportedEncodingException uee) {
      gotError = true;
      throw new PgkbException("Encoding not supported", uee);
    }
    finally {
      if (gotError) {
        StringBuilder sb = new StringBuilder(256).append("Could not send e-mail to: ");
        Joiner.on(", ").appendTo(sb, toList);
        LoggerFactory.getLogger(Mailer.class).warn(sb.toString());
      }
    }
  }


  /**
   * Sends an e-mail message.
   */
  public void send(String from, String to, String subject, String message) throws PgkbException {
    doWork(m_smtpProtocol, m_smtpServer, m_authenticator, from, null, null, new String[] {to}, null, null, subject, message, null);
  }


  /**
   * Class to take care of SMTP authentication.
   */
  private static class SmtpAuthenticator extends Authenticator {
    /**
     * The credentials handed back to JavaMail whenever the session asks for authentication.
     */
    PasswordAuthentication m_authentication;

    SmtpAuthenticator(PasswordAuthentication auth)  {
      super();
      m_authentication = auth;
    }

    /**
     * JavaMail calls this when the server requires login; it returns the same credentials every
     * time.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
      return m_authentication;
    }
  }
}
