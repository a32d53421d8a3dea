package org.dramevel.hibernate;

import static org.junit.Assert.assertEquals;

import org.dramevel.api.GeneType;
import org.dramevel.db.DbGene;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database that the start makes stores one object under several owners of an association, as
 * the code does.
 */
public class DatabaseServerTest {

  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }

  /**
   * A gene is in two pathways (PathwayGeneAssoc, a one-to-many association table), also after a
   * second start of the same database.
   */
  @Test
  public void testGeneInTwoPathways() throws Exception {
    DatabaseServer.prepare();
    Session session = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbGene gene = HibernateUtils.newInstance(session, DbGene.class);
      gene.setName("shared gene");
      gene.setSymbol("SG1");
      gene.setType(GeneType.PSEUDO);
      session.save(gene);
      for (String name : new String[] {"First pathway", "Second pathway"}) {
        DbPathway pathway = HibernateUtils.newInstance(session, DbPathway.class);
        pathway.setName(name);
        pathway.setExternal(false);
        pathway.addGene(gene);
        session.save(pathway);
      }
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }

    session = HibernateUtils.getSession(Database.PREVIEW);
    try {
      assertEquals(2L, session.createQuery("select count(p) from DbPathway p join p.genes g where g.symbol = 'SG1'")
          .uniqueResult());
    } finally {
      HibernateUtils.close(session);
    }
  }
}
