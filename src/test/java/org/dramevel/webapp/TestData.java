package org.dramevel.webapp;

import org.hibernate.Session;
import org.dramevel.db.DbGene;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.ObjectType;

/**
 * The objects the web tests store in the test database.
 */
final class TestData {
  static final String GENE_ID = "PA900001";
  static final String GENE_SYMBOL = "TSTG1";

  private TestData() {
  }

  /**
   * Stores the test gene unless it is there already.
   */
  static synchronized void storeGene() throws Exception {
    WebTestSupport.start();
    Session session = WebTestSupport.session();
    try {
      if (session.get(DbGene.class, GENE_ID) == null) {
        DbGene gene = new DbGene();
        gene.setAccessionId(GENE_ID);
        gene.setObjectType(ObjectType.GENE);
        gene.setSymbol(GENE_SYMBOL);
        gene.setName("test gene one");
        session.save(gene);
        HibernateUtils.commit(session);
      }
    } finally {
      HibernateUtils.close(session);
    }
  }
}
