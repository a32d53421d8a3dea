package org.dramevel.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.dramevel.api.GeneType;
import org.dramevel.api.MimeType;
import org.dramevel.api.Strand;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbAlternateName;
import org.dramevel.db.DbAttachment;
import org.dramevel.db.DbGene;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.model.ObjectType;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session factories built from the cfg.xml files against the local database, and ids of new
 * objects.
 */
public class HibernateUtilsTest {

  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }

  /**
   * The LIVE and DICTIONARY factories build, and a gene saved through PREVIEW's mappings (enum
   * types, joined tables in PREVIEW and PgkbComm) reads back the same in a new session, also
   * through the accession view.
   */
  @Test
  public void testStoreAndReload() throws Exception {
    assertNotNull(HibernateUtils.getSessionFactory(Database.LIVE));
    assertNotNull(HibernateUtils.getSessionFactory(Database.DICTIONARY));

    Session session = HibernateUtils.getSession(Database.PREVIEW);
    String accessionId;
    try {
      DbGene gene = HibernateUtils.newInstance(session, DbGene.class);
      gene.setName("test gene");
      gene.setSymbol("TG1");
      gene.setType(GeneType.PSEUDO);
      gene.setStrand(Strand.MINUS);
      session.save(gene);
      HibernateUtils.commit(session);
      accessionId = gene.getAccessionId();
    } finally {
      HibernateUtils.close(session);
    }

    session = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbGene gene = (DbGene)session.get(DbGene.class, accessionId);
      assertEquals("TG1", gene.getSymbol());
      assertEquals(ObjectType.GENE, gene.getObjectType());
      assertEquals(GeneType.PSEUDO, gene.getType());
      assertEquals(Strand.MINUS, gene.getStrand());
      assertEquals("test gene", ((DbAccessionIdentifier)session.get(DbAccessionIdentifier.class, accessionId)).getName());
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * An attachment's data is written by the post-commit listener that PgkbIntegrator registers and
   * read back by a new session; the database sets its lastUpdated.
   */
  @Test
  public void testAttachmentData() throws Exception {
    Session session = HibernateUtils.getSession(Database.PREVIEW);
    long id;
    try {
      DbAttachment attachment = HibernateUtils.newInstance(session, DbAttachment.class);
      attachment.setName("table.csv");
      attachment.setUserId("tester");
      attachment.setMimeType(MimeType.CSV);
      attachment.setData("a,b\n1,2\n".getBytes(StandardCharsets.UTF_8));
      session.save(attachment);
      HibernateUtils.commit(session);
      id = attachment.getId();
    } finally {
      HibernateUtils.close(session);
    }

    session = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbAttachment attachment = (DbAttachment)session.get(DbAttachment.class, id);
      assertEquals("a,b\n1,2\n", IOUtils.toString(attachment.getData(), StandardCharsets.UTF_8));
      assertNotNull(attachment.getLastUpdated());
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * Accession objects get "PA" ids and submissions "PS" ids from the sequences, basic objects a
   * numeric id, and a class that can't be made gives a PgkbException.
   */
  @Test
  public void testNewInstance() throws Exception {
    Session session = HibernateUtils.getSession(Database.PREVIEW);
    try {
      String id1 = HibernateUtils.newInstance(session, DbGene.class).getAccessionId();
      String id2 = HibernateUtils.newInstance(session, DbGene.class).getAccessionId();
      assertTrue(id1, id1.matches("PA\\d+"));
      assertNotEquals(id1, id2);
      String subId = HibernateUtils.newInstance(session, DbSubmission.class).getSubmissionId();
      assertTrue(subId, subId.matches("PS\\d+"));
      assertTrue(HibernateUtils.newInstance(session, DbAlternateName.class).getId() > 0);
      try {
        HibernateUtils.newInstance(session, Integer.class);
        fail("Integer has no no-argument constructor");
      } catch (PgkbException ex) {
        assertTrue(ex.getMessage().contains("java.lang.Integer"));
      }
    } finally {
      HibernateUtils.close(session);
    }
  }
}
