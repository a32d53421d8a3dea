/*
 * Runs the feedback form through the XWork configuration, with a GreenMail SMTP server catching
 * what is sent. The feedback helper loads the form to learn the two numbers x and y that the
 * action drew, then posts them back with either their sum or a given total. A correct sum forwards
 * to the submit page and sends two mails, the feedback itself and a confirmation to the sender. A
 * wrong sum returns to the form and sends nothing.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.dramevel.webapp.webwork.SubmitFeedbackAction;

/**
 * Feedback through the real xwork.xml: the feedback mail and its confirmation, on the SMTP port of
 * DrameVel.properties, and the sum the form asks for.
 */
public class FeedbackTest {

  @Rule
  public final GreenMailRule m_mail = new GreenMailRule(ServerSetupTest.SMTP);

  @BeforeClass
  public static void start() throws Exception {
    WebTestSupport.start();
  }

  private static WebTestSupport.Call feedback(int total) throws Exception {
    WebTestSupport.Call form = new WebTestSupport.Call();
    assertEquals("success", form.run("", "loadSubmitFeedback"));
    SubmitFeedbackAction loaded = (SubmitFeedbackAction)form.action();
    // The posted x and y must be the ones the loaded form drew. A negative total means "post x +
    // y", so x = 3 and y = 4 post 7; any other total is posted as given.
    WebTestSupport.Call call = new WebTestSupport.Call().param("name", "Ada").param("email", "ada@localhost")
        .param("subject", "Broken link").param("message", "The gene page links nowhere.")
        .param("x", String.valueOf(loaded.getX())).param("y", String.valueOf(loaded.getY()))
        .param("total", String.valueOf(total < 0 ? loaded.getX() + loaded.getY() : total));
    // Sent as a POST with a user-agent header, and the body check below looks for that header's
    // value.
    call.m_method = "POST";
    call.m_headers.put("user-agent", "test-agent");
    call.run("", "submitFeedback");
    return call;
  }

  @Test
  public void feedbackIsMailedAndConfirmed() throws Exception {
    assertEquals("/views/submitFeedback.jsp", feedback(-1).m_forwardedTo);
    MimeMessage[] mails = m_mail.getReceivedMessages();
    assertEquals(2, mails.length);
    // The first mail goes to feedback@localhost with a subject built from the posted subject and
    // the host.
    assertEquals("feedback@localhost", mails[0].getAllRecipients()[0].toString());
    assertEquals("DrameVel feedback: Broken link (localhost)", mails[0].getSubject());
    String body = (String)mails[0].getContent();
    assertTrue(body, body.contains("The gene page links nowhere.") && body.contains("test-agent"));
    // The second mail is the confirmation to the posted sender address.
    assertEquals("ada@localhost", mails[1].getAllRecipients()[0].toString());
  }

  @Test
  public void aWrongSumSendsNothing() throws Exception {
    WebTestSupport.Call call = feedback(1000);
    // A wrong sum brings back the form view, and the empty inbox shows that nothing was mailed.
    assertEquals("/views/loadSubmitFeedback.jsp", call.m_forwardedTo);
    assertEquals(0, m_mail.getReceivedMessages().length);
  }
}
