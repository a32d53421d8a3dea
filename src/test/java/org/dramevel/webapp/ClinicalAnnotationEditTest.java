/*
 * Tests saving a clinical annotation through the AJAX add action and reading it back through the
 * edit form, the annotation page and the gene page. A save needs variant annotation evidence, so
 * passing cases first submit a variant annotation through CurationTest and send its highlighted id
 * as varAnnIds; without it the result is status 500. The AJAX result text holds the new annotation
 * id on success, or an error message or preview redirect otherwise. Every call runs as a developer
 * user made once, after the curation data is stored.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.db.annotation.DbClinicalAnnotation;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.webapp.webwork.annotation.EditClinicalAnnotationAction;
import org.dramevel.webapp.webwork.annotation.AnnotateVariantAction;
import org.dramevel.webapp.webwork.view.ViewClinicalAnnotationAction;
import org.dramevel.webapp.webwork.view.ViewGeneAction;
import org.dramevel.webapp.webwork.view.ViewPrimaryObjectAction;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.actions.BasicAction;

/**
 * A clinical annotation saved from its form (ajaxAdd) and shown again (load, and the
 * annotation page), the evidence it requires, and the refusal of AJAX edits on the live schema.
 */
public class ClinicalAnnotationEditTest {
  /**
   * Set once in start and placed in the session of each call that edits annotations.
   */
  private static DbUser s_developer;

  @BeforeClass
  public static void start() throws Exception {
    CurationData.store();
    s_developer = WebTestSupport.user("dev1", UserPrivilege.DRAMEVEL_DEV);
  }

  /**
   * The shared form: three allele and phenotype pairs for the stored rsID on the test gene, mixed
   * race mode and internal notes; callers add varAnnIds as needed, and the load test checks these
   * values come back.
   */
  private static WebTestSupport.Call add(DbUser user) {
    return CurationData.call(user).param("varLoc", CurationData.RSID).param("allele1", "AA").param("pheno1", "normal")
        .param("allele2", "AG").param("pheno2", "decreased").param("allele3", "GG").param("pheno3", "poor")
        .param("geneIds", TestData.GENE_ID).param("raceMode", "mixed").param("internalNotes", "trial");
  }

  @Test
  public void clinicalAnnotationIsSavedAndShown() throws Exception {
    WebTestSupport.Call evidence = CurationTest.submitVariantAnnotation(WebTestSupport.user("curator2", UserPrivilege.DRAMEVEL_CURATOR));
    // The id of the variant annotation just submitted, sent as the saved annotation's evidence.
    long varAnnId = ((AnnotateVariantAction)evidence.action()).getVarAnnsHighlightId();

    WebTestSupport.Call save = add(s_developer).param("varAnnIds", Long.toString(varAnnId));
    assertEquals("ajaxResult", save.run("/annotation", "ajaxAddEditClinicalAnnotation"));
    assertEquals(200, save.m_status);
    // On success the AJAX result is the new annotation's id as text, reused below as
    // clinicalAnnotationId.
    String id = ((BasicAction)save.action()).getAjaxResult();

    WebTestSupport.Call load = CurationData.call(s_developer).param("clinicalAnnotationId", id);
    assertEquals("success", load.run("/annotation", "loadEditClinicalAnnotation"));
    EditClinicalAnnotationAction form = (EditClinicalAnnotationAction)load.action();
    assertEquals(CurationData.RSID, form.getVarLoc());
    assertEquals("AG", form.getAllele2());
    assertEquals("decreased", form.getPheno2());
    // The "mixed" raceMode parameter comes back as RACE_MIXED.
    assertEquals(EditClinicalAnnotationAction.RACE_MIXED, form.getRaceMode());
    assertEquals("trial", form.getInternalNotes());

    WebTestSupport.Call view = CurationData.call(s_developer).param("clinicalAnnotationId", id);
    assertEquals("success", view.run("/views", "viewClinicalAnnotation"));
    assertEquals("/views/viewClinicalAnnotation.jsp", view.m_forwardedTo);

    // the list of a paper's annotations, narrowed to one variant
    WebTestSupport.Call byPaper = CurationData.call(s_developer).param("pmid", CurationData.PMID).param("rsid", CurationData.RSID);
    assertEquals("success", byPaper.run("/views", "viewClinicalAnnotation"));
    // True once any listed annotation's id matches the one just saved.
    boolean listed = false;
    for (ClinicalAnnotation cAnn : ((ViewClinicalAnnotationAction)byPaper.action()).getClinicalAnnotations()) {
      listed |= id.equals(Long.toString(cAnn.getId()));
    }
    assertTrue(listed);
  }

  @Test
  public void singleHaplotypeAnnotationIsSaved() throws Exception {
    // Stores haplotype *1 of the test gene at most once across tests and returns its accession id.
    String haplotypeId = CurationData.storeHaplotype();
    WebTestSupport.Call evidence = CurationTest.submitVariantAnnotation(WebTestSupport.user("curator2", UserPrivilege.DRAMEVEL_CURATOR));
    // The location is the gene symbol with allele "*1", so the annotation is placed on that one
    // haplotype rather than on the rsID.
    WebTestSupport.Call save = CurationData.call(s_developer).param("varLoc", TestData.GENE_SYMBOL).param("allele1", "*1")
        .param("pheno1", "normal").param("raceMode", "mixed")
        .param("varAnnIds", Long.toString(((AnnotateVariantAction)evidence.action()).getVarAnnsHighlightId()));
    assertEquals("ajaxResult", save.run("/annotation", "ajaxAddEditClinicalAnnotation"));
    assertEquals(200, save.m_status);

    Session session = WebTestSupport.session();
    try {
      // Read back in a fresh session, parsing the id from the AJAX result.
      ClinicalAnnotation saved = (ClinicalAnnotation)session.get(DbClinicalAnnotation.class,
          Long.parseLong(((BasicAction)save.action()).getAjaxResult()));
      assertEquals(haplotypeId, saved.getLocation().getHaplotypes().first().getAccessionId());
    } finally {
      HibernateUtils.close(session);
    }

    // the gene page marks the haplotype as one with clinical annotations
    WebTestSupport.Call genePage = new WebTestSupport.Call().param("objId", TestData.GENE_ID);
    genePage.run("", "loadObject");
    // loadObject forwards to the gene view; its request data holds, under this key, the set of
    // haplotype ids that have clinical annotations.
    Set<?> annotated = (Set<?>)((ViewGeneAction)genePage.m_forwardedCall.action()).getRequestData().get(ViewPrimaryObjectAction.PKEY_PGXRESEARCH_HAP_CA);
    assertTrue(annotated.contains(haplotypeId));
  }

  @Test
  public void annotationsWithoutEvidenceAreRefused() throws Exception {
    // The same form with no varAnnIds, so no evidence is given.
    WebTestSupport.Call save = add(s_developer);
    assertEquals("ajaxResult", save.run("/annotation", "ajaxAddEditClinicalAnnotation"));
    assertEquals(500, save.m_status);
    assertTrue(((BasicAction)save.action()).getAjaxResult().contains("Missing evidence"));
  }

  @Test
  public void ajaxEditsOnTheLiveSchemaAreSentToPreview() throws Exception {
    Session live = HibernateUtils.getLiveSession();
    try {
      WebTestSupport.Call save = add(s_developer).param("varAnnIds", "1");
      // Puts a live-schema session in the request attributes under the key the action takes its
      // session from, so the edit runs against the live schema and the result is the preview
      // redirect page rather than a save.
      save.m_requestAttributes.put(HibernateAware.KEY_ATTRIB_SESSION, live);
      assertEquals("ajaxResult", save.run("/annotation", "ajaxAddEditClinicalAnnotation"));
      assertTrue(((BasicAction)save.action()).getAjaxResult().contains("/error/redirectToPreview.jsp"));
    } finally {
      HibernateUtils.close(live);
    }
  }
}
