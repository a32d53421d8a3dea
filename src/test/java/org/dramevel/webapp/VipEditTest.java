/*
 * Saves VIP annotations of the test gene and of its haplotypes through the /annotation actions as
 * a developer. It then reads them back through the load and view actions or straight from the
 * database. Each save sends the whole form, with unused fields blank, plus a version that the save
 * action compares with the stored annotation. All tests share the one gene and its VIP annotation,
 * so a later save takes the version from a fresh load instead of assuming it.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.api.Haplotype;
import org.dramevel.db.DbHaplotype;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.webapp.webwork.annotation.EditVipAnnotationAction;
import org.dramevel.webapp.webwork.view.ViewVipAnnotationAction;

/**
 * The VIP annotation of a gene saved from its form and shown again, and the version check
 * that refuses a save from a stale form.
 */
public class VipEditTest {
  /**
   * Developer user made once with DEV privilege and passed to CurationData.call for each signed-in
   * request.
   */
  private static DbUser s_developer;

  @BeforeClass
  public static void start() throws Exception {
    TestData.storeGene();
    s_developer = WebTestSupport.user("dev1", UserPrivilege.DRAMEVEL_DEV);
  }

  /**
   * Fills the gene form: the given version and description, with every other field in the list
   * sent as an empty string.
   */
  private static WebTestSupport.Call save(long version, String description) {
    WebTestSupport.Call call = CurationData.call(s_developer).param("geneId", TestData.GENE_ID)
        .param("version", Long.toString(version)).param("description", description).param("submittedBy", "Doe J");
    for (String field : new String[] {"structuralInfo", "appendix", "pggPmid", "updatedBy", "reviewedBy", "keyPmids",
        "drugs", "diseases", "phenotypes", "pathways", "phenotypeDatasets"}) {
      call.param(field, "");
    }
    return call;
  }

  /**
   * The form of a new VIP haplotype annotation of the given haplotype.
   */
  private static WebTestSupport.Call saveHaplotypeAnnotation(String haplotypeId, String name) {
    // An id and a version of -1 are what these tests send for a new haplotype annotation; the
    // other haplotype fields go in empty.
    WebTestSupport.Call call = CurationData.call(s_developer).param("geneId", TestData.GENE_ID).param("vipHapAnnId", "-1")
        .param("version", "-1").param("haplotypeId", haplotypeId).param("haplotypeName", name);
    for (String field : new String[] {"description", "defXref", "keyPmids", "drugs", "diseases", "phenotypes",
        "phenotypeInfo", "appendix", "phenotypeDatasets"}) {
      call.param(field, "");
    }
    return call;
  }

  @Test
  public void vipAnnotationIsSavedAndShown() throws Exception {
    // Version 0 goes with the first save of the gene's annotation.
    WebTestSupport.Call first = save(0, "TSTG1 is *important*.");
    assertEquals("success", first.run("/annotation", "saveEditVipAnnotation"));
    assertTrue(((EditVipAnnotationAction)first.action()).getActionErrors().isEmpty());

    WebTestSupport.Call load = CurationData.call(s_developer).param("geneId", TestData.GENE_ID);
    assertEquals("success", load.run("/annotation", "loadEditVipAnnotation"));
    EditVipAnnotationAction page = (EditVipAnnotationAction)load.action();
    assertEquals("TSTG1 is *important*.", page.getDescriptionDisplay());
    // The description is kept as typed and rendered to HTML, where *important* becomes
    // <strong>important</strong>.
    assertTrue(page.getVipAnnotation().getDescriptionHtml().contains("<strong>important</strong>"));

    // A version one above the stored one makes the save answer "input", with an error that starts
    // with "Concurrent".
    WebTestSupport.Call stale = save(page.getVipAnnotation().getVersion() + 1, "changed");
    assertEquals("input", stale.run("/annotation", "saveEditVipAnnotation"));
    assertTrue(((EditVipAnnotationAction)stale.action()).getActionErrors().iterator().next().toString().startsWith("Concurrent"));
  }

  @Test
  public void vipWithoutCitationIsShown() throws Exception {
    WebTestSupport.Call load = CurationData.call(s_developer).param("geneId", TestData.GENE_ID);
    assertEquals("success", load.run("/annotation", "loadEditVipAnnotation"));
    // the gene's VIP may be new here (stored at version 0 by the save itself) or stored by the test above
    WebTestSupport.Call blank = save(Math.max(0, ((EditVipAnnotationAction)load.action()).getVipAnnotation().getVersion()), "No citation.");
    assertEquals("success", blank.run("/annotation", "saveEditVipAnnotation"));

    // The public view action is called without a signed-in user.
    WebTestSupport.Call page = new WebTestSupport.Call().param("geneId", TestData.GENE_ID);
    assertEquals("success", page.run("", "viewVipAnnotation"));
    assertTrue(((ViewVipAnnotationAction)page.action()).getActionErrors().isEmpty());
  }

  @Test
  public void haplotypeChosenInTheFormIsLinked() throws Exception {
    // The form here is the same one saveHaplotypeAnnotation builds, written out inline.
    String haplotypeId = CurationData.storeHaplotype();
    WebTestSupport.Call call = CurationData.call(s_developer).param("geneId", TestData.GENE_ID).param("vipHapAnnId", "-1")
        .param("version", "-1").param("haplotypeId", haplotypeId).param("haplotypeName", "TSTG1*1");
    for (String field : new String[] {"description", "defXref", "keyPmids", "drugs", "diseases", "phenotypes",
        "phenotypeInfo", "appendix", "phenotypeDatasets"}) {
      call.param(field, "");
    }
    assertEquals("success", call.run("/annotation", "saveEditVipHaplotypeAnnotation"));

    Session session = WebTestSupport.session();
    try {
      Haplotype haplotype = (Haplotype)session.get(DbHaplotype.class, haplotypeId);
      // The link is checked from the haplotype's side, through its VIP haplotype annotation.
      assertEquals("TSTG1*1", haplotype.getVipHaplotypeAnnotation().getName());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void haplotypeOfAnotherAnnotationIsRefused() throws Exception {
    // "*2" gives a haplotype separate from the one the previous test links.
    String haplotypeId = CurationData.storeHaplotype("*2");
    assertEquals("success", saveHaplotypeAnnotation(haplotypeId, "TSTG1*2").run("/annotation", "saveEditVipHaplotypeAnnotation"));
    // a second annotation of the same haplotype is refused, and the first keeps it
    assertEquals("input", saveHaplotypeAnnotation(haplotypeId, "TSTG1*2 again").run("/annotation", "saveEditVipHaplotypeAnnotation"));
    Session session = WebTestSupport.session();
    try {
      // The haplotype still carries the first annotation's name, so the refused save changed
      // nothing.
      assertEquals("TSTG1*2", ((Haplotype)session.get(DbHaplotype.class, haplotypeId)).getVipHaplotypeAnnotation().getName());
    } finally {
      HibernateUtils.close(session);
    }
  }
}
