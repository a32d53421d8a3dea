/*
 * Runs the account actions through WebTestSupport calls against a real database, while a GreenMail
 * rule captures outgoing SMTP mail. Each call carries request parameters, a session map and flags
 * for HTTPS and method. start() runs once to store the terms-of-use text and date and one active
 * project. storeUser and load open and close their own Hibernate sessions around each change, so
 * the users handed to calls are detached copies. Multi-step flows pass state on by copying one
 * call's session map into the next, and each test stores users under ids that no other test uses.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.util.Collections;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequestWrapper;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.dramevel.db.user.DbProfile;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;
import org.dramevel.model.user.UserStatus;
import org.dramevel.util.Crypt;
import org.dramevel.util.PgkbPropertyUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.security.AuthenticationConstants;
import org.dramevel.webapp.security.SingleSignOnFilter;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Accounts through the real xwork.xml: registration (with its mail, on the SMTP port of DrameVel.properties),
 * sign-in, password change, role and profile editing, and the checks they rest on.
 */
public class AccountsTest {
  /**
   * Every stored user gets this password, and the crypt checks below compare stored hashes against
   * it.
   */
  private static final String sf_password = "secret1";

  /**
   * As a JUnit rule the mail server is set up around each test, so the received-message counts
   * below start from zero in every test.
   */
  @Rule
  public final GreenMailRule m_mail = new GreenMailRule(ServerSetupTest.SMTP);

  /**
   * Id of the project stored in start(), which the role tests pass as projectId.
   */
  private static long s_projectId;

  @BeforeClass
  public static void start() throws Exception {
    WebTestSupport.start();
    Session session = WebTestSupport.session();
    try {
      // the terms of use: accepted by everyone who accepted after this date
      PgkbPropertyUtils.updateProperty(session, "otlDate", new Date(0));
      PgkbPropertyUtils.updateProperty(session, "otlText", "Terms of use");
      DbProject project = HibernateUtils.newInstance(session, DbProject.class);
      project.setNickname("Accounts-" + project.getId());
      project.setName("accounts test");
      project.setPath("/account");
      project.setActive(true);
      session.save(project);
      s_projectId = project.getId();
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * Stores an approved user with the test password, a profile and the given privileges.
   */
  private static DbUser storeUser(String userId, UserStatus status, UserPrivilege... privileges) throws Exception {
    // Opens a fresh session per user, commits it and closes it, so the returned DbUser is
    // detached; tests place it in a call's session as the signed-in user.
    Session session = WebTestSupport.session();
    try {
      DbUser user = new DbUser();
      user.setUserId(userId);
      user.setName(userId);
      user.setEmail(userId + "@localhost");
      user.setPassword(UserUtils.encryptPassword(sf_password));
      user.setStatus(status);
      user.setLastLoginTimestamp(new Date());
      for (UserPrivilege privilege : privileges) {
        user.addPrivilege(privilege);
      }
      session.save(user);
      // The profile shares the user id; its acceptance date of now is after the terms date set in
      // start(), so sign-in does not ask for the terms again.
      DbProfile profile = new DbProfile();
      profile.setUserId(userId);
      profile.setFirstName(userId);
      profile.setLastName(userId);
      profile.setRequestReason("tests");
      profile.setNamePrefix("NA");
      profile.setPosition("tester");
      profile.setDept("tests");
      profile.setInstitution("Test Institute");
      profile.setAddr1("1 Main Street");
      profile.setCity("Palo Alto");
      profile.setState("CA");
      profile.setCountry("USA");
      profile.setRequestTimestamp(new Date());
      profile.setOtlDate(new Date());
      session.save(profile);
      HibernateUtils.commit(session);
      return user;
    } finally {
      HibernateUtils.close(session);
    }
  }

  private static DbUser load(String userId) {
    Session session = WebTestSupport.session();
    try {
      DbUser user = (DbUser)session.get(DbUser.class, userId);
      // Touching the size loads the lazily fetched roles while the session is still open, because
      // callers read getRoles after close.
      if (user != null && user.getRoles() != null) {
        user.getRoles().size();
      }
      // Null when no user has this id.
      return user;
    } finally {
      HibernateUtils.close(session);
    }
  }

  /** A request of a signed-in user over HTTPS. */
  private static WebTestSupport.Call as(DbUser user) {
    WebTestSupport.Call call = new WebTestSupport.Call();
    // pgkbUser is the session key that sign-in fills and sign-out clears, so this makes the call
    // run as that user.
    call.m_session.put("pgkbUser", user);
    call.m_secure = true;
    call.m_method = "POST";
    return call;
  }

  @Test
  public void registrationSavesTheUserAndMailsIt() throws Exception {
    WebTestSupport.Call step1 = new WebTestSupport.Call();
    // The four wizard steps run as separate calls; each copies the previous session map, which
    // holds the entered data until successRegister stores it.
    assertEquals("success", step1.run("", "nextStepRegister"));
    WebTestSupport.Call step2 = new WebTestSupport.Call()
        .param("profile.userId", "registerNew").param("profile.email", "registerNew@localhost").param("checkEmail", "registerNew@localhost")
        .param("profile.password", sf_password).param("checkPassword", sf_password);
    step2.m_session.putAll(step1.m_session);
    assertEquals("success", step2.run("", "stepTwoRegister"));
    WebTestSupport.Call step3 = new WebTestSupport.Call().param("profileData.firstName", "Ada")
        .param("profileData.lastName", "Lovelace").param("profileData.institution", "Test Institute")
        .param("profileData.requestReason", "curation").param("profileData.position", "curator")
        .param("profileData.dept", "Genetics").param("profileData.addr1", "1 Main Street").param("profileData.city", "Palo Alto")
        .param("profileData.state", "CA").param("profileData.country", "USA");
    step3.m_session.putAll(step2.m_session);
    assertEquals("success", step3.run("", "stepThreeRegister"));
    // Step three shows the terms text stored in start() as the request attribute otlText.
    assertEquals("Terms of use", step3.m_requestAttributes.get("otlText"));
    WebTestSupport.Call done = new WebTestSupport.Call();
    done.m_session.putAll(step3.m_session);
    assertEquals("success", done.run("", "successRegister"));
    assertFalse(((BasicAction)done.action()).hasActionErrors());

    DbUser user = load("registerNew");
    // The stored name joins the prefix NA, though no prefix was sent, with the first and last
    // names.
    assertEquals("NA Ada Lovelace", user.getName());
    assertEquals(UserStatus.NOT_APPROVED, user.getStatus());
    // crypt takes the first two characters of a hash as its salt, so re-encrypting the plain
    // password with them must give the same hash.
    assertEquals(user.getPassword(), Crypt.crypt(user.getPassword().substring(0, 2), sf_password));

    MimeMessage[] mails = m_mail.getReceivedMessages();
    // Two mails in this order: the confirmation to the new user, then the notice to the curators
    // address with name and institution.
    assertEquals(2, mails.length);
    assertEquals("registerNew@localhost", mails[0].getAllRecipients()[0].toString());
    assertEquals("DrameVel: your registration", mails[0].getSubject());
    assertEquals("curators@localhost", mails[1].getAllRecipients()[0].toString());
    assertTrue(((String)mails[1].getContent()).contains("NA Ada Lovelace (Test Institute)"));
  }

  @Test
  public void registrationChecksTheTypedTwiceFieldsAndTakenIds() throws Exception {
    storeUser("registerTaken", UserStatus.APPROVED);
    WebTestSupport.Call mismatch = new WebTestSupport.Call()
        .param("profile.userId", "registerOther").param("profile.email", "registerOther@localhost").param("checkEmail", "registerOther@localhost")
        .param("profile.password", sf_password).param("checkPassword", "other");
    // A different checkPassword makes step two return input and forward back to the step-one page
    // with a field error on checkPassword.
    assertEquals("input", mismatch.run("", "stepTwoRegister"));
    assertEquals("/views/nextStepRegister.jsp", mismatch.m_forwardedTo);
    assertTrue(((BasicAction)mismatch.action()).getFieldErrors().containsKey("checkPassword"));

    WebTestSupport.Call taken = new WebTestSupport.Call().param("profile.userId", "registerTaken")
        .param("profile.email", "registerTaken2@localhost").param("profile.password", sf_password);
    // Its result is not checked; the call only leaves the taken id in the session for
    // successRegister.
    taken.run("", "nextStepRegister");
    WebTestSupport.Call save = new WebTestSupport.Call();
    save.m_session.putAll(taken.m_session);
    // Saving under an id that already exists is refused before any mail is sent.
    assertEquals("input", save.run("", "successRegister"));
    assertEquals(0, m_mail.getReceivedMessages().length);
  }

  @Test
  public void signInSetsTheUser() throws Exception {
    storeUser("signInUser", UserStatus.APPROVED);
    WebTestSupport.Call call = new WebTestSupport.Call().param("userId", "signInUser").param("password", sf_password);
    call.m_secure = true;
    call.m_method = "POST";
    // Success puts the DbUser in the session under pgkbUser; signing out with that user removes
    // it.
    assertEquals("success", call.run("", "signIn"));
    assertEquals("signInUser", ((DbUser)call.m_session.get("pgkbUser")).getUserId());

    WebTestSupport.Call out = as((DbUser)call.m_session.get("pgkbUser"));
    assertEquals("success", out.run("", "signOut"));
    assertNull(out.m_session.get("pgkbUser"));
  }

  @Test
  public void signInChecksPasswordStatusAndTerms() throws Exception {
    storeUser("signInWaiting", UserStatus.NOT_APPROVED);
    DbUser late = storeUser("signInLate", UserStatus.APPROVED);
    // Each case is a user id, a password and the action error expected; the cases run with HTTPS
    // set but with no method given.
    String[][] cases = {{"signInUser2", "wrong", "The user ID or password is not correct."},
        {"signInWaiting", sf_password, "This account is not active."}};
    storeUser("signInUser2", UserStatus.APPROVED);
    for (String[] c : cases) {
      WebTestSupport.Call call = new WebTestSupport.Call().param("userId", c[0]).param("password", c[1]);
      call.m_secure = true;
      assertEquals("input", call.run("", "signIn"));
      assertNull(call.m_session.get("pgkbUser"));
      assertEquals(c[2], ((BasicAction)call.action()).getActionErrors().iterator().next());
    }

    // terms of use newer than the user's acceptance: asked for, then accepted
    Session session = WebTestSupport.session();
    try {
      ((DbProfile)session.get(DbProfile.class, late.getUserId())).setOtlDate(new Date(-10L * 24 * 3600 * 1000));
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    WebTestSupport.Call call = new WebTestSupport.Call().param("userId", "signInLate").param("password", sf_password);
    call.m_secure = true;
    // otl means the terms must be accepted first; the user is not in the session yet, and
    // otlSignIn, run with the same session map, completes the sign-in.
    assertEquals("otl", call.run("", "signIn"));
    assertNull(call.m_session.get("pgkbUser"));
    WebTestSupport.Call accept = new WebTestSupport.Call();
    accept.m_secure = true;
    accept.m_session.putAll(call.m_session);
    assertEquals("success", accept.run("", "otlSignIn"));
    assertNotNull(accept.m_session.get("pgkbUser"));
  }

  @Test
  public void singleSignOnTakesTheUserOfTheCookie() throws Exception {
    // The call's session starts with signInSsoFirst as its user.
    WebTestSupport.Call call = as(storeUser("signInSsoFirst", UserStatus.APPROVED));
    storeUser("signInSsoSecond", UserStatus.APPROVED);
    HttpServletRequestWrapper request = new HttpServletRequestWrapper(call.request("/openSesme")) {
      @Override
      public Cookie[] getCookies() {
        return new Cookie[] {new Cookie(AuthenticationConstants.AUTH_COOKIE_KEY, "signInSsoSecond")};
      }
    };
    // The filter gets a null response and an empty chain, so only its effect on the session is
    // seen: the cookie's user replaces the one already signed in.
    new SingleSignOnFilter().doFilter(request, null, (req, resp) -> { });
    assertEquals("signInSsoSecond", ((DbUser)call.m_session.get("pgkbUser")).getUserId());
  }

  @Test
  public void passwordChangeNeedsTheCurrentPasswordTwiceTheNewOne() throws Exception {
    DbUser user = storeUser("accountPwd", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_VIEW);
    // A wrong current password gives a field error on currentPassword; new passwords that differ
    // also give input.
    WebTestSupport.Call wrong = as(user).param("currentPassword", "wrong").param("newPassword", "new2").param("checkNewPassword", "new2");
    assertEquals("input", wrong.run("/profile", "editPassword"));
    assertTrue(((BasicAction)wrong.action()).getFieldErrors().containsKey("currentPassword"));
    WebTestSupport.Call mismatch = as(user).param("currentPassword", sf_password).param("newPassword", "new2").param("checkNewPassword", "new3");
    assertEquals("input", mismatch.run("/profile", "editPassword"));

    WebTestSupport.Call change = as(user).param("currentPassword", sf_password).param("newPassword", "new2").param("checkNewPassword", "new2");
    assertEquals("success", change.run("/profile", "editPassword"));
    String stored = load("accountPwd").getPassword();
    // The stored hash must be the crypt of new2 under its own salt.
    assertEquals(stored, Crypt.crypt(stored.substring(0, 2), "new2"));
  }

  @Test
  public void userChangesHisDisplayName() throws Exception {
    DbUser user = storeUser("accountName", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_VIEW);
    WebTestSupport.Call call = as(user).param("profile.name", "New Name").param("profile.email", "accountName@localhost");
    assertEquals("success", call.run("/profile", "editProfile"));
    assertEquals("New Name", load("accountName").getName());
  }

  @Test
  public void adminAddsARole() throws Exception {
    DbUser admin = storeUser("accountAdmin", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_ADMIN);
    storeUser("accountMember", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_VIEW);
    // objCls and objId name the user who receives the role; projectPrivileges submit becomes the
    // set {SUBMIT}.
    WebTestSupport.Call call = as(admin).param("objId", "accountMember").param("objCls", "User")
        .param("projectId", String.valueOf(s_projectId)).param("projectPrivileges", "submit");
    assertEquals("success", call.run("/profile", "addRole"));
    // getRoles is sorted, so first() is the only role here.
    UserRole role = load("accountMember").getRoles().first();
    assertEquals(s_projectId, role.getProject().getId());
    assertEquals(Collections.singleton(ProjectPrivilege.SUBMIT), role.getProjectPrivileges());
  }

  @Test
  public void rolesAndOtherProfilesNeedPrivileges() throws Exception {
    DbUser viewer = storeUser("accountViewer", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_VIEW);
    storeUser("accountTarget", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_VIEW);
    WebTestSupport.Call role = as(viewer).param("objId", "accountTarget").param("objCls", "User")
        .param("projectId", String.valueOf(s_projectId)).param("projectPrivileges", "submit");
    // A viewer without the admin privilege gets input, and the target keeps no roles.
    assertEquals("input", role.run("/profile", "addRole"));
    assertTrue(load("accountTarget").getRoles().isEmpty());

    WebTestSupport.Call other = as(viewer).param("objId", "accountTarget").param("objCls", "User").param("profile.email", "x@localhost");
    assertEquals("input", other.run("/profile", "editProfile"));
    assertEquals("You do not have sufficient privileges to do this.", ((BasicAction)other.action()).getActionErrors().iterator().next());
    // The viewer's attempt to set his own status is refused as a whole, so the email sent with it
    // is not stored either.
    WebTestSupport.Call status = as(viewer).param("profile.status", "approved").param("profile.email", "y@localhost");
    assertEquals("input", status.run("/profile", "editProfile"));
    assertEquals("accountTarget@localhost", load("accountTarget").getEmail());
    assertEquals("accountViewer@localhost", load("accountViewer").getEmail());

    WebTestSupport.Call own = as(viewer).param("profile.email", "accountViewer2@localhost").param("profileData.city", "Palo Alto");
    // Editing his own profile without a status field succeeds.
    assertEquals("success", own.run("/profile", "editProfile"));
    assertEquals("accountViewer2@localhost", load("accountViewer").getEmail());
  }

  @Test
  public void ownerCannotApproveHisOwnAccount() throws Exception {
    DbUser user = storeUser("accountSelf", UserStatus.NOT_APPROVED, UserPrivilege.DRAMEVEL_VIEW);
    // approveEditProfile on one's own not-approved account returns input and leaves the status
    // unchanged.
    assertEquals("input", as(user).run("/profile", "approveEditProfile"));
    assertEquals(UserStatus.NOT_APPROVED, load("accountSelf").getStatus());
  }

  @Test
  public void profilePagesOfAMissingUserEndInAnError() throws Exception {
    for (String action : new String[] {"loadProfile", "editProfile"}) {
      // WebTestSupport.user builds a user that storeUser never saved, and both profile actions
      // return error for it.
      WebTestSupport.Call call = as(WebTestSupport.user("accountGone", UserPrivilege.DRAMEVEL_VIEW));
      assertEquals("error", call.run("/profile", action));
    }
  }

  @Test
  public void adminDeletesAnyRoleOfAProfile() throws Exception {
    DbUser admin = storeUser("accountRoleAdmin", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_ADMIN);
    storeUser("accountTwoRoles", UserStatus.APPROVED, UserPrivilege.DRAMEVEL_VIEW);
    long otherProjectId;
    Session session = WebTestSupport.session();
    try {
      // the second role sorts after the first, so it is not the role the profile loaded first
      DbProject project = HibernateUtils.newInstance(session, DbProject.class);
      project.setNickname("X8-" + project.getId());
      project.setName("accounts test 2");
      project.setPath("/a8");
      // This project is not set active, unlike the one from start().
      session.save(project);
      otherProjectId = project.getId();
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    for (long projectId : new long[] {s_projectId, otherProjectId}) {
      // The results are not checked; the role assertions below show that both roles were added.
      as(admin).param("objId", "accountTwoRoles").param("objCls", "User").param("projectId", String.valueOf(projectId))
          .param("projectPrivileges", "submit").run("/profile", "addRole");
    }
    // last() is the role of the second project, by the sort order of the roles.
    UserRole later = load("accountTwoRoles").getRoles().last();
    assertEquals(otherProjectId, later.getProject().getId());

    WebTestSupport.Call delete = as(admin).param("objCls", "UserRole").param("objId", String.valueOf(later.getId()));
    // Deleting a role by its own id, with objCls UserRole, ends in the admin result and leaves
    // only the first project's role.
    assertEquals("admin", delete.run("/profile", "deleteEditRole"));
    assertEquals(1, load("accountTwoRoles").getRoles().size());
    assertEquals(s_projectId, load("accountTwoRoles").getRoles().first().getProject().getId());
  }
}
