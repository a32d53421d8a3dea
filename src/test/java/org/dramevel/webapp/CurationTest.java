/*
 * Runs the variant annotation actions end to end. CurationData.store supplies the paper id kept in
 * s_literatureId, and submitVariantAnnotation runs the start action and then the submit action,
 * copying the start call's session into the submit call. The tests read the saved annotation and
 * paper back through a Hibernate session and check the PMID lookup and the listing by gene. They
 * also check the allele validator's JSON answers and how the editors treat curators, viewers and
 * developers. Every test that posts literatureId reads the shared s_literatureId, which
 * variantAnnotationIsSubmitted replaces with a newly stored paper.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.Global;
import org.dramevel.api.annotation.BasicVariantAnnotation;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.lit.CurationState;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.search.IndexCommand;
import org.dramevel.webapp.webwork.annotation.FindVariantAnnotationAction;
import org.dramevel.webapp.webwork.view.ViewVariantAnnotationAction;

/**
 * A variant annotation of a paper started and submitted by a curator through the real XWork
 * configuration, the allele check, and who may curate (curators here, developers only for
 * clinical and VIP annotations).
 */
public class CurationTest {
  /**
   * Paper id sent as literatureId by every annotating call; set once before the class runs and set
   * again by variantAnnotationIsSubmitted.
   */
  private static long s_literatureId;

  @BeforeClass
  public static void start() throws Exception {
    // Stores the paper, variant and terms the calls refer to, and keeps the paper's id for the
    // literatureId parameters.
    s_literatureId = CurationData.store();
  }

  /**
   * Starts and submits a drug annotation of the test rsID for the test paper as the given user;
   * returns the submit call.
   */
  static WebTestSupport.Call submitVariantAnnotation(DbUser user) throws Exception {
    // The start call names the variant by its rsID and the annotation type "drug"; it must answer
    // "success" before the submit can run.
    WebTestSupport.Call start = CurationData.call(user).param("rsid", CurationData.RSID).param("varAnnType", "drug")
        .param("literatureId", Long.toString(s_literatureId));
    assertEquals("success", start.run("/annotation", "ajaxStartAnnotateVariant"));
    // The submit call carries the allele "AG", the PK category, the located gene, and the ids of
    // the association and significance terms that CurationData looks up in the database.
    WebTestSupport.Call submit = CurationData.call(user).param("literatureId", Long.toString(s_literatureId))
        .param("alleleGenotype", "AG").param("category", "PK").param("varLocGeneIds", TestData.GENE_ID)
        .param("associationId", Long.toString(CurationData.associationTermId()))
        .param("significanceId", Long.toString(CurationData.significanceTermId()));
    // Both calls must share one HTTP session, as a browser's two requests would, because the start
    // leaves the annotation's location there for the submit; without the copy the submit would run
    // without it.
    submit.m_session.putAll(start.m_session);
    assertEquals("success", submit.run("/annotation", "submitAnnotateVariant"));
    return submit;
  }

  @Test
  public void variantAnnotationIsSubmitted() throws Exception {
    // Swaps in a newly stored paper, so the query below sees only annotations on this paper.
    s_literatureId = CurationData.store();
    submitVariantAnnotation(WebTestSupport.user("curator1", UserPrivilege.DRAMEVEL_CURATOR));

    Session session = WebTestSupport.session();
    try {
      // Positional parameters: index 0 is the paper id and index 1 the user id, so the single
      // expected row is this curator's annotation on this paper.
      List<?> saved = session.createQuery("from DbBasicVariantAnnotation va where va.literatureId = ? and va.userId = ?")
          .setLong(0, s_literatureId).setString(1, "curator1").list();
      assertEquals(1, saved.size());
      BasicVariantAnnotation annotation = (BasicVariantAnnotation)saved.get(0);
      assertEquals("AG", annotation.getAlleleGenotype());
      assertEquals(CurationData.RSID, annotation.getLocation().getRsId());
      // The posted category "PK" is read back as the pharmacokinetic flag, and the posted
      // association term id as the term "associated with".
      assertTrue(annotation.getKnowledgeCategories().isPharmacokinetic());
      assertEquals("associated with", annotation.getAssociation().getTerm());
      // Submitting also marks the paper CURATED and records the submitting user as its curator.
      Literature paper = (Literature)session.get(Literature.class, s_literatureId);
      assertEquals(CurationState.CURATED, paper.getCurationState());
      assertEquals("curator1", paper.getCuratorId());
    } finally {
      // Closed in finally so that a failed assertion still releases the session.
      HibernateUtils.close(session);
    }
  }

  @Test
  public void haplotypeAnnotationIsSubmitted() throws Exception {
    // The returned accession id is the haplotype that the saved location must point to.
    String haplotypeId = CurationData.storeHaplotype();
    DbUser curator = WebTestSupport.user("curator2", UserPrivilege.DRAMEVEL_CURATOR);
    // This start names a gene symbol instead of an rsID, so the annotation is placed on a
    // haplotype; the submit then posts the star allele "*1" and no gene ids.
    WebTestSupport.Call start = CurationData.call(curator).param("haploGeneSymbol", TestData.GENE_SYMBOL)
        .param("varAnnType", "drug").param("literatureId", Long.toString(s_literatureId));
    assertEquals("success", start.run("/annotation", "ajaxStartAnnotateVariant"));
    // the location's gene was loaded by the start, the haplotype's by the submit
    WebTestSupport.Call submit = CurationData.call(curator).param("literatureId", Long.toString(s_literatureId))
        .param("alleleGenotype", "*1").param("category", "PK")
        .param("associationId", Long.toString(CurationData.associationTermId()))
        .param("significanceId", Long.toString(CurationData.significanceTermId()));
    submit.m_session.putAll(start.m_session);
    assertEquals("success", submit.run("/annotation", "submitAnnotateVariant"));

    Session session = WebTestSupport.session();
    try {
      // uniqueResult expects at most one annotation by curator2 on this paper, and it throws if
      // there are more.
      BasicVariantAnnotation saved = (BasicVariantAnnotation)session.createQuery(
          "from DbBasicVariantAnnotation va where va.literatureId = ? and va.userId = ?")
          .setLong(0, s_literatureId).setString(1, "curator2").uniqueResult();
      // The stored haplotype has to be the first member of the location's haplotype set.
      assertEquals(haplotypeId, saved.getLocation().getHaplotypes().first().getAccessionId());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void pmidCheckFindsTheAnnotatedPaper() throws Exception {
    submitVariantAnnotation(WebTestSupport.user("curator3", UserPrivilege.DRAMEVEL_CURATOR));
    // The pmids parameter is a comma-separated list: the annotated paper's PMID followed by
    // 900999, which the check should report as unannotated.
    WebTestSupport.Call call = CurationData.call(WebTestSupport.user("curator3", UserPrivilege.DRAMEVEL_CURATOR))
        .param("pmids", CurationData.PMID + ", 900999");
    assertEquals("success", call.run("/annotation", "findVariantAnnotation"));
    FindVariantAnnotationAction check = (FindVariantAnnotationAction)call.action();
    // Annotated PMIDs come back as a map keyed by PMID, and unannotated ones as a collection of
    // the PMID strings.
    assertTrue(check.getAnnotatedPmids().containsKey(CurationData.PMID));
    assertTrue(check.getUnannotatedPmids().contains("900999"));
  }

  /**
   * /viewVariantAnnotation.action?gene=<symbol> (likewise drug= and haplotype=) lists the gene's
   * variant annotations: the name reaches the setter, which finds the gene in the main index.
   */
  @Test
  public void variantAnnotationsAreListedByGene() throws Exception {
    submitVariantAnnotation(WebTestSupport.user("curator4", UserPrivilege.DRAMEVEL_CURATOR));
    // Rebuilds the main Lucene index ("new") from the database into lucene.index.dir, so that the
    // gene symbol can be found there when the view resolves it.
    IndexCommand.main(new String[] {"main", new File(Global.getProperty("lucene.index.dir")).getPath(), "new"});
    // The viewing user is given no privileges.
    WebTestSupport.Call call = CurationData.call(WebTestSupport.user("viewer2")).param("gene", TestData.GENE_SYMBOL);
    assertEquals("success", call.run("", "viewVariantAnnotation"));
    ViewVariantAnnotationAction view = (ViewVariantAnnotationAction)call.action();
    // The action turned the symbol into the gene with TestData.GENE_ID and listed the annotation
    // that curator4 just submitted.
    assertEquals(TestData.GENE_ID, ((AccessionIdentifier)view.getGene()).getAccessionId());
    assertTrue(view.getVariantAnnotations().stream().anyMatch(va -> "curator4".equals(va.getUserId())));
  }

  @Test
  public void allelesNotOfTheVariantAreRefused() throws Exception {
    DbUser curator = WebTestSupport.user("curator1", UserPrivilege.DRAMEVEL_CURATOR);
    // The lower-case "ag" is accepted for this rsID while "AT" is refused, so the allele check
    // ignores case. The answer comes through the ajaxResult result as JSON: "{}" when the allele
    // is accepted and {"error":true} when it is refused.
    WebTestSupport.Call good = CurationData.call(curator).param("rsid", CurationData.RSID).param("alleleGenotypeHaplotype", "ag");
    assertEquals("ajaxResult", good.run("/annotation", "ajaxValidateAlleleGenotypeHaplotypeAnnotateVariant"));
    assertEquals("{}", ((org.dramevel.xwork.actions.BasicAction)good.action()).getAjaxResult());

    WebTestSupport.Call bad = CurationData.call(curator).param("rsid", CurationData.RSID).param("alleleGenotypeHaplotype", "AT");
    assertEquals("ajaxResult", bad.run("/annotation", "ajaxValidateAlleleGenotypeHaplotypeAnnotateVariant"));
    assertEquals("{\"error\":true}", ((org.dramevel.xwork.actions.BasicAction)bad.action()).getAjaxResult());
  }

  @Test
  public void curatorsCurateAndDevelopersEditClinicalAndVipAnnotations() throws Exception {
    DbUser curator = WebTestSupport.user("curator1", UserPrivilege.DRAMEVEL_CURATOR);
    WebTestSupport.Call page = CurationData.call(curator).param("literatureId", Long.toString(s_literatureId));
    // A curator may open the variant annotation editor for the paper.
    assertEquals("success", page.run("/annotation", "editVariantAnnotation"));

    WebTestSupport.Call clinical = CurationData.call(curator);
    // The clinical and VIP editors refuse that same curator with insufficientPrivileges.
    assertEquals("insufficientPrivileges", clinical.run("/annotation", "loadEditClinicalAnnotation"));
    WebTestSupport.Call vip = CurationData.call(curator).param("geneId", TestData.GENE_ID);
    assertEquals("insufficientPrivileges", vip.run("/annotation", "loadEditVipAnnotation"));

    WebTestSupport.Call viewer = CurationData.call(WebTestSupport.user("viewer1", UserPrivilege.DRAMEVEL_VIEW))
        .param("rsid", CurationData.RSID).param("varAnnType", "drug");
    // A viewer reaching the AJAX start gets ajaxResult with HTTP 401 rather than the
    // insufficientPrivileges result.
    assertEquals("ajaxResult", viewer.run("/annotation", "ajaxStartAnnotateVariant"));
    assertEquals(401, viewer.m_status);

    WebTestSupport.Call developer = CurationData.call(WebTestSupport.user("dev1", UserPrivilege.DRAMEVEL_DEV));
    // A developer is let into the clinical editor that refused the curator.
    assertEquals("success", developer.run("/annotation", "loadEditClinicalAnnotation"));
  }
}
