package org.dramevel.webapp;

import java.io.File;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.lucene.index.IndexWriterConfig;

import org.hibernate.Session;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.PgkbProperty;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbHaplotype;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.db.DbVariantResourceLinks;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.PropertiesEvaluator;

/**
 * The data the curation tests store beside {@link TestData}'s gene: the variant links of
 * one rsID on that gene, one article, an association and a significance term, standing in for what NCBI would give.
 */
final class CurationData {
  static final String RSID = "rs900001";
  static final String PMID = "900001";
  private static long s_literatureId = -1;
  private static long s_associationTermId;
  private static long s_significanceTermId;
  private static String s_haplotypeId;

  private CurationData() {
  }

  /**
   * Stores the gene, the variant links (alleles A/G) and the article once; returns the article's
   * literature id.
   */
  static synchronized long store() throws Exception {
    if (s_literatureId == -1) {
      TestData.storeGene();
      // submitting a variant annotation opens the main search index: an empty one unless there is one
      File index = new File(new PropertiesEvaluator(ResourceBundle.getBundle("DrameVel")).getProperty("lucene.index.dir"));
      if (!index.exists()) {
        LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
      }
      Session session = WebTestSupport.session();
      try {
        DbVariantResourceLinks links = HibernateUtils.newInstance(session, DbVariantResourceLinks.class);
        links.setDbSnpId(RSID);
        links.setGeneIds(TestData.GENE_ID);
        links.setGeneSymbols(TestData.GENE_SYMBOL);
        links.setAlleles("A/G");
        session.save(links);
        Literature literature = new Literature();
        literature.setType(LiteratureType.ARTICLE);
        literature.setResourceId(PMID);
        literature.setTitle("A trial paper on TSTG1");
        literature.setLastUpdated(new Date());
        literature.setLastUpdatedPubMed(new Date());
        session.save(literature);
        DbOntologyTerm association = HibernateUtils.newInstance(session, DbOntologyTerm.class);
        association.setResource(OntologyResource.ASSOCIATION_TYPE);
        association.setTerm("associated with");
        association.setOntologyId("trial-association-1");
        session.save(association);
        DbOntologyTerm significance = HibernateUtils.newInstance(session, DbOntologyTerm.class);
        significance.setResource(OntologyResource.ASSOCIATION_SIGNIFICANCE);
        significance.setTerm("yes");
        significance.setOntologyId("trial-significance-1");
        session.save(significance);
        // the genome build a variant location is placed on (a site property)
        if (session.get(PgkbProperty.class, "gpVersion") == null) {
          PgkbProperty build = new PgkbProperty();
          build.setName("gpVersion");
          build.setValue("hg19");
          session.save(build);
        }
        HibernateUtils.commit(session);
        s_literatureId = literature.getId();
        s_associationTermId = association.getId();
        s_significanceTermId = significance.getId();
      } finally {
        HibernateUtils.close(session);
      }
    }
    return s_literatureId;
  }

  /**
   * Stores the haplotype *1 of the test gene once; returns its accession id.
   */
  static synchronized String storeHaplotype() throws Exception {
    if (s_haplotypeId == null) {
      store();
      s_haplotypeId = storeHaplotype("*1");
    }
    return s_haplotypeId;
  }

  /**
   * Stores a new haplotype of the test gene; returns its accession id.
   */
  static String storeHaplotype(String name) throws Exception {
    Session session = WebTestSupport.session();
    try {
      DbHaplotype haplotype = HibernateUtils.newInstance(session, DbHaplotype.class);
      haplotype.setName(name);
      haplotype.setGene((DbAccessionIdentifier)session.get(DbAccessionIdentifier.class, TestData.GENE_ID));
      session.save(haplotype);
      HibernateUtils.commit(session);
      return haplotype.getAccessionId();
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * The id of the stored association term ("associated with").
   */
  static long associationTermId() {
    return s_associationTermId;
  }

  /**
   * The id of the stored significance term ("yes").
   */
  static long significanceTermId() {
    return s_significanceTermId;
  }

  /**
   * A call in the session of the given user.
   */
  static WebTestSupport.Call call(DbUser user) {
    WebTestSupport.Call call = new WebTestSupport.Call();
    call.m_session.put("pgkbUser", user);
    return call;
  }
}
