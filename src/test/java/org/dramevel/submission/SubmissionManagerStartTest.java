package org.dramevel.submission;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.dramevel.db.DbGene;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.UserPrivilege;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Submission processing run through its command-line start on a submission the test stores.
 */
public class SubmissionManagerStartTest {

  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }


  /**
   * An approved submission goes to LIVE with its objects and ends summarized on LIVE.
   */
  @Test
  public void processUploadsApprovedSubmissionToLive() throws Exception {
    String[] approved = createApprovedSubmission("dramevel", UserPrivilege.DRAMEVEL_DEV, true);

    SubmissionManager.main(new String[] {approved[0]});

    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    Session live = HibernateUtils.getLiveSession();
    try {
      assertEquals(approved[1], ((DbGene)live.get(DbGene.class, approved[1])).getSymbol());
      assertEquals(SubmissionEventType.SUMMARIZED_ON_LIVE, lastEvent(preview, approved[0]).getType());
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
  }


  /**
   * An approved submission without objects has nothing to upload, so it is not summarized on LIVE.
   */
  @Test
  public void processLeavesEmptyApprovedSubmissionApproved() throws Exception {
    String[] approved = createApprovedSubmission("dramevel", UserPrivilege.DRAMEVEL_DEV, false);

    SubmissionManager.main(new String[] {approved[0]});

    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      assertEquals(SubmissionEventType.APPROVED, lastEvent(preview, approved[0]).getType());
    } finally {
      HibernateUtils.close(preview);
    }
  }


  private static SubmissionEvent lastEvent(Session session, String submissionId) {
    return ((DbSubmission)session.get(DbSubmission.class, submissionId)).getHistory().last();
  }

  /**
   * Stores a new submission, with a gene when withGene is set, whose last event is an approval by
   * the given user.
   *
   * @return the submission id and the gene's accession id
   */
  private static String[] createApprovedSubmission(String userId, UserPrivilege privilege, boolean withGene) throws Exception {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbUser user = (DbUser)preview.get(DbUser.class, userId);
      if (user == null) {
        user = HibernateUtils.newInstance(preview, DbUser.class);
        user.setUserId(userId);
        user.setName(userId);
        user.setEmail(userId + "@localhost");
        user.setPassword(userId);
        user.setLastLoginTimestamp(new Date());
        preview.save(user);
      }
      // another test may have made this user already, without the privilege
      user.addPrivilege(privilege);
      DbSubmission submission = HibernateUtils.newInstance(preview, DbSubmission.class);
      submission.setTitle("submission to process");
      submission.setType(SubmissionType.MISCELLANEOUS);
      submission.setStatus(SubmissionStatus.AWAITING_APPROVAL);
      preview.save(submission);
      SubmissionManager.prepareSubmission(preview, submission, true);
      String geneId = null;
      if (withGene) {
        DbGene gene = HibernateUtils.newInstance(preview, DbGene.class);
        gene.setSymbol(gene.getAccessionId());
        gene.addSubmissionRecord(submission);
        preview.save(gene);
        geneId = gene.getAccessionId();
      }
      SubmissionEvent event = HibernateUtils.newInstance(preview, DbSubmissionEvent.class);
      event.setSubmitter(user);
      event.setTimestamp(new Date());
      event.setType(SubmissionEventType.APPROVED);
      submission.addHistory(event);
      HibernateUtils.commit(preview);
      return new String[] {submission.getSubmissionId(), geneId};
    } finally {
      HibernateUtils.close(preview);
    }
  }
}
