/*
 * Runs the submission actions of the web app through WebTestSupport.Call as users with different
 * privileges, and checks result codes, redirects and what ends up in the preview and live
 * databases. storeUsers creates one project and its users once for the class; each test makes its
 * own submission with storeSubmission, so tests share users and project but no submissions. The
 * approve and retire actions only record events. The tests then run SubmissionManager.main or
 * process themselves and read a live session to see what was carried over. Every helper opens and
 * closes its own Hibernate session, so state is always re-read after an action.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.api.submission.SubmissionProcessingState;
import org.dramevel.db.DbGene;
import org.dramevel.db.DbSample;
import org.dramevel.db.DbSubject;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.db.user.DbUserRole;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.submission.SubmissionManager;
import org.dramevel.webapp.webwork.submission.BrowseByProject;
import org.dramevel.webapp.webwork.submission.LoadSubmissionAction;
import org.dramevel.webapp.webwork.submission.LoadSubmissionsAction;
import org.dramevel.webapp.webwork.view.ViewSubmissionDataAction;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * The submission workflow through the real xwork.xml: a submission page, a comment, an approval
 * that SubmissionManager carries into LIVE, a rejection and the deletion it allows; then the rules
 * they rest on: approval waits for the submissions an object depends on, the project privileges of
 * each step, and no editing on the live schema.
 */
public class SubmissionWorkflowTest {
  /** curator with submit and approve privileges in the project */
  private static DbUser s_curator;
  /** member who may only submit */
  private static DbUser s_submitter;
  /** signed-in user outside the project */
  private static DbUser s_outsider;
  /**
   * Project that every submission from storeSubmission belongs to, and that each role made in user
   * points at; it is set once in storeUsers.
   */
  private static DbProject s_project;

  @BeforeClass
  public static void storeUsers() throws Exception {
    // Must run before the first session is opened here; the other test classes reach it through
    // TestData.storeGene.
    WebTestSupport.start();
    Session session = WebTestSupport.session();
    try {
      // The id is read before the save so that the nickname can include it.
      s_project = HibernateUtils.newInstance(session, DbProject.class);
      s_project.setNickname("Workflow-" + s_project.getId());
      s_project.setName("submission workflow test");
      s_project.setActive(true);
      s_project.setPath("workflow");
      session.save(s_project);
      // The curator gets SUBMIT and APPROVE in the project and the submitter only SUBMIT; the
      // outsider passes no project privileges, so no role is made for them.
      s_curator = user(session, "workflowCurator", UserPrivilege.DRAMEVEL_CURATOR, ProjectPrivilege.SUBMIT, ProjectPrivilege.APPROVE);
      s_submitter = user(session, "workflowSubmitter", UserPrivilege.DRAMEVEL_VIEW, ProjectPrivilege.SUBMIT);
      s_outsider = user(session, "workflowOutsider", UserPrivilege.DRAMEVEL_VIEW);
      // SubmissionManager records its own events as this user
      user(session, "dramevel", UserPrivilege.DRAMEVEL_DEV);
      // One commit stores the project, the users and their roles together.
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    // signed-in users come from the database, as SignInAction loads them
    session = WebTestSupport.session();
    try {
      // The session is closed right after these reads, so the users handed to the web session
      // later are detached copies.
      s_curator = (DbUser)session.get(DbUser.class, s_curator.getUserId());
      s_submitter = (DbUser)session.get(DbUser.class, s_submitter.getUserId());
      s_outsider = (DbUser)session.get(DbUser.class, s_outsider.getUserId());
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * Fetches the user by id or creates one with the given global privilege; a user who already
   * exists keeps their stored privileges. A role in s_project is added on every call that passes
   * project privileges, whether the user was found or created.
   */
  private static DbUser user(Session session, String userId, UserPrivilege privilege, ProjectPrivilege... projectPrivileges)
      throws PgkbException {
    DbUser user = (DbUser)session.get(DbUser.class, userId);
    if (user == null) {
      user = new DbUser();
      user.setUserId(userId);
      user.setName(userId);
      // E-mail and password are derived from the id, so each test user is fully set by its id
      // alone.
      user.setEmail(userId + "@localhost");
      user.setPassword(userId);
      user.setLastLoginTimestamp(new Date());
      user.addPrivilege(privilege);
      session.save(user);
    }
    // With an empty varargs array no role is made, and the user has no link to the project.
    if (projectPrivileges.length > 0) {
      DbUserRole role = HibernateUtils.newInstance(session, DbUserRole.class);
      role.setUser(user);
      role.setProject(s_project);
      for (ProjectPrivilege projectPrivilege : projectPrivileges) {
        role.addProjectPrivilege(projectPrivilege);
      }
      user.addRole(role);
    }
    return user;
  }

  /**
   * Stores a submission of the test project, awaiting approval, with the given objects as its data.
   */
  private static String storeSubmission(AccessionObject... data) throws Exception {
    Session session = WebTestSupport.session();
    try {
      // The project and submitter are fetched in this session instead of using the static copies,
      // so the submission refers to objects of this session.
      DbSubmission submission = (DbSubmission)SubmissionManager.createAutoUploadedSubmission(session,
          (DbProject)session.get(DbProject.class, s_project.getId()), (DbUser)session.get(DbUser.class, s_submitter.getUserId()));
      submission.setTitle("Workflow test");
      submission.setType(SubmissionType.MISCELLANEOUS);
      session.save(submission);
      // The submission is prepared once it has been saved and before any data objects are linked
      // to it.
      SubmissionManager.prepareSubmission(session, submission, false);
      // Each object records the submission and is saved in the same transaction; with no arguments
      // the submission stays empty.
      for (AccessionObject obj : data) {
        obj.addSubmissionRecord(submission);
        session.save(obj);
      }
      HibernateUtils.commit(session);
      // The id is read after the commit, from the object that was saved.
      return submission.getSubmissionId();
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * The session only serves to create the instance and is closed before the object is returned;
   * the object is saved later, by storeSubmission, in another session.
   */
  private static <T extends AccessionObject> T newObject(Class<T> cls, String name) throws Exception {
    Session session = WebTestSupport.session();
    try {
      T obj = HibernateUtils.newInstance(session, cls);
      obj.setName(name);
      return obj;
    } finally {
      HibernateUtils.close(session);
    }
  }

  /** Runs a step of the /submission namespace on a submission as the given user. */
  private static WebTestSupport.Call run(DbUser user, String action, String submissionId, String... params) throws Exception {
    // objId carries the submission id. params must come in name/value pairs: an odd count makes
    // params[x + 1] run past the end of the array.
    WebTestSupport.Call call = new WebTestSupport.Call().param("objId", submissionId);
    for (int x = 0; x < params.length; x += 2) {
      call.param(params[x], params[x + 1]);
    }
    // Every step goes in as POST.
    call.m_method = "POST";
    // A null user leaves pgkbUser out of the web session; the pending page answers that case with
    // "signIn".
    if (user != null) {
      call.m_session.put("pgkbUser", user);
    }
    // loadSubmission belongs to the /views namespace and every other step to /submission.
    call.run(action.equals("loadSubmission") ? "/views" : "/submission", action);
    return call;
  }

  private static String result(DbUser user, String action, String submissionId, String... params) throws Exception {
    // The result code comes from the proxy's invocation, because run returns the call and not the
    // code.
    return run(user, action, submissionId, params).m_proxy.getInvocation().getResultCode();
  }

  private static DbSubmission load(Session session, String submissionId) {
    return (DbSubmission)session.get(DbSubmission.class, submissionId);
  }

  /**
   * One processing-state row per submission id is expected; Hibernate's uniqueResult gives null
   * when there is no row and throws when there are several.
   */
  private static SubmissionProcessingState processingState(Session session, String submissionId) {
    return (SubmissionProcessingState)session.createQuery("from DbSubmissionProcessingState ps where ps.submissionId=?")
        .setString(0, submissionId).uniqueResult();
  }

  @Test
  public void submissionPageIsForItsProjectWhilePending() throws Exception {
    String id = storeSubmission();
    // Anonymous users get "signIn", users outside the project get "insufficientPrivileges", and
    // the curator gets the page.
    assertEquals("signIn", result(null, "loadSubmission", id));
    assertEquals("insufficientPrivileges", result(s_outsider, "loadSubmission", id));

    WebTestSupport.Call curator = run(s_curator, "loadSubmission", id);
    assertEquals("success", curator.m_proxy.getInvocation().getResultCode());
    assertEquals("/views/loadSubmission.jsp", curator.m_forwardedTo);
    LoadSubmissionAction page = (LoadSubmissionAction)curator.action();
    // On a pending submission the curator can approve, reject and comment.
    assertTrue(page.isApprovable() && page.canApprove() && page.isRejectable() && page.isCommentable());
    assertEquals("Awaiting approval", page.getDisplayStatus());
  }

  @Test
  public void storedStatusFollowsTheEvents() throws Exception {
    String id = storeSubmission();
    // A freshly stored submission's status column reads AWAITING_APPROVAL.
    assertEquals(SubmissionStatus.AWAITING_APPROVAL, storedStatus(id));
    assertEquals("success", result(s_curator, "approveEditSubmission", id));
    // an approval waits for processing
    assertEquals(SubmissionStatus.PROCESSING, storedStatus(id));
  }

  /** The status column of a submission, as the lists and browse pages query it. */
  private static SubmissionStatus storedStatus(String submissionId) {
    Session session = WebTestSupport.session();
    try {
      // Selects only the status column, in a session of its own that is closed after the query.
      return (SubmissionStatus)session.createQuery("select s.status from DbSubmission s where s.submissionId=?")
          .setString(0, submissionId).uniqueResult();
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void submissionsOfASubmitterAreListed() throws Exception {
    String id = storeSubmission();
    // Lists by submitterId while signed in as the curator; unlike run, this call sets no method.
    WebTestSupport.Call call = new WebTestSupport.Call().param("submitterId", s_submitter.getUserId());
    call.m_session.put("pgkbUser", s_curator);
    assertEquals("success", call.run("/submission", "loadSubmissions"));
    LoadSubmissionsAction list = (LoadSubmissionsAction)call.action();
    assertTrue(list.getActionErrors().isEmpty());
    boolean listed = false;
    // The new submission is looked for among the miscellaneous ones, matching the MISCELLANEOUS
    // type that storeSubmission sets.
    for (Object submission : list.getMiscSubmissions()) {
      listed |= id.equals(((DbSubmission)submission).getSubmissionId());
    }
    assertTrue(listed);
  }

  @Test
  public void commentGoesIntoTheHistory() throws Exception {
    String id = storeSubmission();
    // The comment is sent with spaces around it; the event must hold the trimmed note, and the
    // call redirects back to the submission page.
    WebTestSupport.Call call = run(s_submitter, "addComment", id, "comment", "  please check the doses  ");
    assertEquals("/views/loadSubmission.action?objId=" + id, call.m_redirectedTo);
    Session session = WebTestSupport.session();
    try {
      // The last history entry is taken as the newest event.
      SubmissionEvent last = load(session, id).getHistory().last();
      assertEquals(SubmissionEventType.COMMENT, last.getType());
      assertEquals("please check the doses", last.getNote());
      assertEquals(s_submitter.getUserId(), last.getSubmitter().getUserId());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void approvedSubmissionReachesLiveWhenProcessed() throws Exception {
    // The gene is only stored with the submission; it reaches live once the approval has been
    // processed.
    DbGene gene = newObject(DbGene.class, "Workflow approved gene");
    String id = storeSubmission(gene);
    assertEquals("success", result(s_curator, "approveEditSubmission", id));

    SubmissionManager.main(new String[] {id});

    Session preview = WebTestSupport.session();
    Session live = HibernateUtils.getLiveSession();
    try {
      // The gene is read from the live schema by its accession id. In preview the submission is
      // APPROVED and no processing is pending.
      assertEquals("Workflow approved gene", ((DbGene)live.get(DbGene.class, gene.getAccessionId())).getName());
      assertEquals(SubmissionStatus.APPROVED, load(preview, id).getStatus());
      assertFalse(processingState(preview, id).isNeedsProcessing());
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
    // retired: processing removes its data (genes stay, as the code keeps them)
    assertEquals("success", result(s_curator, "retireEditSubmission", id, "message", "superseded"));
    SubmissionManager.main(new String[] {id});
    preview = WebTestSupport.session();
    try {
      assertEquals(SubmissionEventType.RETIRED_DATA_REMOVED, load(preview, id).getHistory().last().getType());
    } finally {
      HibernateUtils.close(preview);
    }
  }

  @Test
  public void submissionDataIsShown() throws Exception {
    String id = storeSubmission(newObject(DbGene.class, "Workflow gene of the data page"));
    // loadObject with objCls "Submission" redirects, and the forwarded call holds the data page
    // action; the single stored gene gives a data size of 1.
    WebTestSupport.Call call = new WebTestSupport.Call().param("objCls", "Submission").param("objId", id);
    call.m_session.put("pgkbUser", s_curator);
    assertEquals("redirect", call.run("", "loadObject"));
    assertEquals("success", call.m_forwardedCall.m_proxy.getInvocation().getResultCode());
    assertEquals(1, ((ViewSubmissionDataAction)call.m_forwardedCall.action()).getData().size());
  }

  @Test
  public void rejectedSubmissionWithoutDataCanBeDeleted() throws Exception {
    String id = storeSubmission();
    // An empty submission is rejected, so there is no data to remove.
    assertEquals("success", result(s_curator, "rejectEditSubmission", id));
    Session session = WebTestSupport.session();
    try {
      // nothing to remove: the data-removed event follows at once and no processing is asked for
      assertEquals(SubmissionEventType.REJECTED_DATA_REMOVED, load(session, id).getHistory().last().getType());
      assertFalse(processingState(session, id).isNeedsProcessing());
    } finally {
      HibernateUtils.close(session);
    }
    WebTestSupport.Call page = run(s_curator, "loadSubmission", id);
    // Once rejected, the page offers deletion.
    assertTrue(((LoadSubmissionAction)page.action()).isDeleteable());

    assertEquals("success", result(s_curator, "deleteEditSubmission", id));
    session = WebTestSupport.session();
    try {
      // Deletion sets the status to DELETED; the row can still be loaded by its id.
      assertEquals(SubmissionStatus.DELETED, load(session, id).getStatus());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void approvalWaitsForTheSubmissionsItDependsOn() throws Exception {
    // The subject goes in one submission and the sample that refers to it in another; only the
    // sample's submission is approved at first.
    DbSubject subject = newObject(DbSubject.class, "Workflow subject");
    String subjectSubmission = storeSubmission(subject);
    DbSample sample = newObject(DbSample.class, "Workflow sample");
    sample.setSubject(subject);
    String sampleSubmission = storeSubmission(sample);
    assertEquals("success", result(s_curator, "approveEditSubmission", sampleSubmission));

    try {
      // Processing the sample fails with a PgkbException while the subject's submission is
      // unapproved; the reason is kept in the processing notes.
      new SubmissionManager().process(sampleSubmission);
      fail("the sample's subject is not approved yet");
    } catch (PgkbException ex) {
      // expected
    }
    Session session = WebTestSupport.session();
    Session live = HibernateUtils.getLiveSession();
    try {
      assertTrue(processingState(session, sampleSubmission).getNotes().contains(
          "must be approved first: " + subjectSubmission));
      // The failed run leaves the sample out of the live schema.
      assertNull(live.get(DbSample.class, sample.getAccessionId()));
    } finally {
      HibernateUtils.close(session);
      HibernateUtils.close(live);
    }

    // once the subject's submission is approved and processed, the sample follows
    assertEquals("success", result(s_curator, "approveEditSubmission", subjectSubmission));
    // One run takes both ids, the subject's first.
    SubmissionManager.main(new String[] {subjectSubmission, sampleSubmission});
    live = HibernateUtils.getLiveSession();
    try {
      assertNotNull(live.get(DbSample.class, sample.getAccessionId()));
    } finally {
      HibernateUtils.close(live);
    }
  }

  @Test
  public void stepsNeedTheirPrivileges() throws Exception {
    String id = storeSubmission(newObject(DbGene.class, "Workflow gene of a submitter"));
    // outside the project: no step
    assertEquals("input", result(s_outsider, "rejectEditSubmission", id));
    assertEquals("input", result(s_outsider, "addComment", id, "comment", "hello"));
    // developer steps
    assertEquals("input", result(s_curator, "switchStatusEditSubmission", id));
    // a submitter's approval is recorded, but processing refuses to take it to LIVE
    assertEquals("success", result(s_submitter, "approveEditSubmission", id));
    // The submitter's approval was recorded, but processing stops at the approver's missing
    // privilege.
    try {
      new SubmissionManager().process(id);
      fail("a submitter has no approve privilege");
    } catch (PgkbException ex) {
      // expected
    }
    Session session = WebTestSupport.session();
    try {
      // The reason goes into the processing notes, and the last event stays the recorded APPROVED.
      assertTrue(processingState(session, id).getNotes().contains("doesn't have approval privilege"));
      assertEquals(SubmissionEventType.APPROVED, load(session, id).getHistory().last().getType());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void eventsAreNotEditedOnTheLiveSchema() throws Exception {
    String id = storeSubmission();
    // The developer is never saved; it exists only in the web session, with DEV privilege.
    DbUser developer = new DbUser();
    developer.setUserId("workflowDeveloper");
    developer.addPrivilege(UserPrivilege.DRAMEVEL_DEV);
    long eventId;
    Session session = WebTestSupport.session();
    try {
      // The oldest event of the new submission is the one edited below.
      eventId = ((DbSubmissionEvent)load(session, id).getHistory().first()).getId();
    } finally {
      HibernateUtils.close(session);
    }

    WebTestSupport.Call preview = new WebTestSupport.Call().param("objId", Long.toString(eventId)).param("note", "checked");
    preview.m_session.put("pgkbUser", developer);
    // Editing on the default preview session succeeds.
    assertEquals("success", preview.run("/submission", "editEvent"));

    Session live = HibernateUtils.getLiveSession();
    try {
      WebTestSupport.Call onLive = new WebTestSupport.Call().param("objId", Long.toString(eventId)).param("note", "changed");
      onLive.m_session.put("pgkbUser", developer);
      // The request is given a live session instead of the default one; the action answers
      // "redirectToPreview", and the note stays "checked" and not "changed".
      onLive.m_requestAttributes.put(HibernateAware.KEY_ATTRIB_SESSION, live);
      assertEquals("redirectToPreview", onLive.run("/submission", "editEvent"));
    } finally {
      HibernateUtils.close(live);
    }
    session = WebTestSupport.session();
    try {
      assertEquals("checked", load(session, id).getHistory().first().getNote());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void unknownReplacementIsAFieldError() throws Exception {
    String id = storeSubmission();
    // An unknown replacedById gives "input", a field error on that field, and a forward back to
    // the form JSP.
    WebTestSupport.Call call = run(s_curator, "addReplacementEvent", id, "replacesId", id, "replacedById", "PS999999");
    assertEquals("input", call.m_proxy.getInvocation().getResultCode());
    assertEquals("/submission/addReplacementEvent.jsp", call.m_forwardedTo);
    assertTrue(((BasicAction)call.action()).getFieldErrors().containsKey("replacedById"));
  }

  @Test
  public void replacedSubmissionMustExistAndBeEditable() throws Exception {
    String id = storeSubmission();
    // An unknown replacesId gives an action error instead, here even for a user outside the
    // project.
    WebTestSupport.Call unknown = run(s_outsider, "addReplacementEvent", id, "replacesId", "PS999999", "replacedById", id);
    assertEquals("input", unknown.m_proxy.getInvocation().getResultCode());
    assertTrue(((BasicAction)unknown.action()).hasActionErrors());

    // a retired submission of a project the submitter has no role in
    String retired = storeSubmission();
    Session session = WebTestSupport.session();
    try {
      // A second project, named with its own id like the test project.
      DbProject other = HibernateUtils.newInstance(session, DbProject.class);
      other.setNickname("X14-" + other.getId());
      other.setName("other project");
      other.setActive(true);
      other.setPath("x14");
      session.save(other);
      DbSubmission submission = load(session, retired);
      // The submission's first project is swapped for the new one, so the submitter has no role in
      // the project it now belongs to.
      submission.removeProject(submission.getProjects().first());
      submission.addProject(other);
      // A RETIRED_DATA_REMOVED event is added by hand, without any processing.
      SubmissionEvent retiredEvent = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      retiredEvent.setType(SubmissionEventType.RETIRED_DATA_REMOVED);
      retiredEvent.setTimestamp(new Date());
      retiredEvent.setSubmitter((DbUser)session.get(DbUser.class, s_curator.getUserId()));
      submission.addHistory(retiredEvent);
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    // Pointing at that retired submission of another project gives the privilege message as the
    // first action error.
    WebTestSupport.Call call = run(s_submitter, "addReplacementEvent", id, "replacesId", retired, "replacedById", id);
    assertEquals("input", call.m_proxy.getInvocation().getResultCode());
    assertEquals("You do not have sufficient privileges to do this.", ((BasicAction)call.action()).getActionErrors().iterator().next());
  }

  @Test
  public void ownProjectsOfAUserWithoutRolesAreNone() throws Exception {
    // A user with no roles who asks for their own projects gets an empty list and the result
    // "default".
    WebTestSupport.Call call = new WebTestSupport.Call().param("showUserProjectsOnly", "true");
    call.m_session.put("pgkbUser", s_outsider);
    assertEquals("default", call.run("", "browseByProject"));
    assertTrue(((BrowseByProject)call.action()).getProjects().isEmpty());
  }
}
