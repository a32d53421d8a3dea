/*
 * Tests approving objects from the preview database into the live one through ApprovalContext.
 * Each test commits objects through a PREVIEW session, opens a new live and preview session pair,
 * approves, calls saveNewObjects and commits live, then reads the result back through another new
 * live session. Every session is closed in a finally block, so each step sees only what the
 * earlier steps committed. The helpers run the repeated parts: making a submitted gene, running
 * one approval round and counting rows for an accession id.
 */
package org.dramevel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;

import org.dramevel.db.pathway.DbEntity;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.submission.UnapprovedDependencyException;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Approval of preview objects into the live schema (ApprovableAccessionObject.approve with an
 * ApprovalContext), which runs the given SQL of DbAccessionObject.ensureExistenceInLive.
 */
public class ApprovalContextTest {

  /**
   * The database is started once for the whole class, so rows from one test stay for the next;
   * each check filters by the accession id its own test made.
   */
  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }

  /**
   * A new preview gene reaches live with its name and submission; approving it again after a
   * change updates the live gene and adds no second accession row.
   */
  @Test
  public void testApproveGene() throws Exception {
    String accId = createPreviewGene("first name");
    // The gene exists only in preview until this first approval.
    approve(accId);

    // A new session, so the reads go to the database and not to the objects held by the session
    // that approve used.
    Session live = HibernateUtils.getLiveSession();
    try {
      DbGene gene = (DbGene)live.get(DbGene.class, accId);
      assertEquals("first name", gene.getName());
      assertEquals(1, gene.getSubmissionRecords().size());
      // Exactly one association row for the id shows the single submission was linked once.
      assertEquals(1, count(live, "select count(*) from ObjectSubmissionAssociations where dramevelAccessionId=?", accId));
    } finally {
      HibernateUtils.close(live);
    }

    // The name is changed and committed in preview, so the second approval has a real difference
    // to carry over.
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      ((DbGene)preview.get(DbGene.class, accId)).setName("second name");
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }
    approve(accId);

    live = HibernateUtils.getLiveSession();
    try {
      assertEquals("second name", ((DbGene)live.get(DbGene.class, accId)).getName());
      // One DramevelObjects row after two approvals shows the second one updated the live object
      // instead of inserting another.
      assertEquals(1, count(live, "select count(*) from DramevelObjects where dramevelAccessionId=?", accId));
    } finally {
      HibernateUtils.close(live);
    }
  }

  /**
   * An object missing from live whose submission is not approved can't be fetched from live: the
   * error names the submission to approve first.
   */
  @Test
  public void testUnapprovedDependency() throws Exception {
    // The gene is committed to preview only, and its submission is left AWAITING_APPROVAL by
    // storeSubmission.
    String accId = createPreviewGene("dependency");
    Session live = HibernateUtils.getLiveSession();
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbGene gene = (DbGene)preview.get(DbGene.class, accId);
      // The gene has exactly one submission record, from createPreviewGene.
      String subId = gene.getSubmissionRecords().first().getSubmissionId();
      try {
        // Unlike approve, no collection of objects is passed, and the gene is asked for as an
        // object that should already be in live.
        new ApprovalContext(live, preview, null).getLiveObject(gene);
        fail("the gene is not in live");
      } catch (UnapprovedDependencyException ex) {
        // The exception message has to name the submission id, so it tells which submission to
        // approve first.
        assertTrue(ex.getMessage(), ex.getMessage().contains(subId));
      }
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
  }


  /**
   * Approving the states of a pathway entity whose live copy already has states: live gets the
   * preview states, and none once preview has none.
   */
  @Test
  public void testApproveOntologyTerms() throws Exception {
    Session live = HibernateUtils.getLiveSession();
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      // The entities are never saved; each term gets a hand-set id (1, 2, 3) and is registered
      // with addApproved, so the context can match it without touching the database.
      ApprovalContext context = new ApprovalContext(live, preview, null);
      DbEntity previewEntity = new DbEntity();
      DbEntity liveEntity = new DbEntity();
      DbOntologyTerm[] terms = new DbOntologyTerm[3];
      for (int i = 0; i < terms.length; i++) {
        terms[i] = new DbOntologyTerm();
        terms[i].setId(i + 1L);
        terms[i].setTerm("state " + i);
        context.addApproved(terms[i]);
      }
      liveEntity.addState(terms[0]);
      liveEntity.addState(terms[1]);
      previewEntity.addState(terms[2]);
      ApproveUtils.approveOntologyTermCollection(context, previewEntity, liveEntity, "States");
      // Live held terms 0 and 1 and preview held term 2; afterwards live holds just term 2, so
      // live states missing from preview are removed.
      assertEquals(previewEntity.getStates(), liveEntity.getStates());

      liveEntity.addState(terms[0]);
      previewEntity.removeAllStates();
      ApproveUtils.approveOntologyTermCollection(context, previewEntity, liveEntity, "States");
      // An empty preview collection must empty the live one, even though live had term 0 again.
      assertTrue(liveEntity.getStates().isEmpty());
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
  }

  /**
   * A new preview sample set holding a new sample reaches live with that sample.
   */
  @Test
  public void testApproveSampleSetWithNewSample() throws Exception {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    String setId;
    String sampleId;
    try {
      DbSubmission submission = storeSubmission(preview, "sample submission");
      // The sample and the set share one submission and are committed together.
      DbSample sample = HibernateUtils.newInstance(preview, DbSample.class);
      sample.setCellLine("cell line");
      sample.addSubmissionRecord(submission);
      preview.save(sample);
      DbSampleSet sampleSet = HibernateUtils.newInstance(preview, DbSampleSet.class);
      sampleSet.addSample(sample);
      sampleSet.addSubmissionRecord(submission);
      preview.save(sampleSet);
      HibernateUtils.commit(preview);
      // Only the ids leave this session; the objects are loaded again in the new session below.
      setId = sampleSet.getAccessionId();
      sampleId = sample.getAccessionId();
    } finally {
      HibernateUtils.close(preview);
    }

    Session live = HibernateUtils.getLiveSession();
    preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbSampleSet sampleSet = (DbSampleSet)preview.get(DbSampleSet.class, setId);
      // Both the set and its sample are in the collection, but only the set's approve is called,
      // so the sample has to reach live through the set.
      ApprovalContext context = new ApprovalContext(live, preview,
          ImmutableSet.of(sampleSet, (DbSample)preview.get(DbSample.class, sampleId)));
      sampleSet.approve(context);
      // Called after approve and before the live commit, in the same order as the approve helper.
      context.saveNewObjects();
      HibernateUtils.commit(live);
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }

    live = HibernateUtils.getLiveSession();
    try {
      DbSampleSet sampleSet = (DbSampleSet)live.get(DbSampleSet.class, setId);
      // The live set's first sample has to be the new sample, carrying the same accession id as in
      // preview.
      assertEquals(sampleId, sampleSet.getSamples().first().getAccessionId());
    } finally {
      HibernateUtils.close(live);
    }
  }


  private static String createPreviewGene(String name) throws Exception {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbSubmission submission = storeSubmission(preview, "test submission");
      DbGene gene = HibernateUtils.newInstance(preview, DbGene.class);
      gene.setName(name);
      // newInstance has already given the gene an accession id, which is read here before the
      // save.
      gene.setSymbol(gene.getAccessionId());
      gene.addSubmissionRecord(submission);
      preview.save(gene);
      HibernateUtils.commit(preview);
      return gene.getAccessionId();
    } finally {
      HibernateUtils.close(preview);
    }
  }

  /**
   * Saves but doesn't commit; the caller commits it together with the object that records it.
   */
  private static DbSubmission storeSubmission(Session preview, String title) throws Exception {
    DbSubmission submission = HibernateUtils.newInstance(preview, DbSubmission.class);
    submission.setTitle(title);
    submission.setType(SubmissionType.MISCELLANEOUS);
    submission.setStatus(SubmissionStatus.AWAITING_APPROVAL);
    preview.save(submission);
    return submission;
  }

  private static void approve(String accId) throws Exception {
    Session live = HibernateUtils.getLiveSession();
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbGene gene = (DbGene)preview.get(DbGene.class, accId);
      ApprovalContext context = new ApprovalContext(live, preview, Collections.singleton(gene));
      gene.approve(context);
      context.saveNewObjects();
      HibernateUtils.commit(live);
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
  }

  /**
   * The count comes back as a Number whose exact type depends on the database driver, hence the
   * cast to Number and intValue.
   */
  private static int count(Session session, String sql, String accId) {
    return ((Number)session.createSQLQuery(sql).setString(0, accId).uniqueResult()).intValue();
  }
}
