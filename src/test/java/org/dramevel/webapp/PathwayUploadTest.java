/*
 * Uploads one small GPML pathway once, in the class setup, as the stored curator, and keeps the
 * accession id taken from the submission title in a static field that the other tests use to list,
 * show, download, rename, flag and copy the pathway to the live database. Setup first makes sure
 * the referenced drugs exist in the default database and that all three referenced objects have
 * DramevelObjects rows in LIVE, adding each only when missing so a rerun against the same
 * databases works. uploadCall builds a POST carrying the file the way the upload interceptor
 * would; curatorCall builds a POST naming the pathway. The last two tests check refused uploads
 * with their own files.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;

import org.hibernate.Session;
import org.dramevel.xwork.actions.BasicAction;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.DbDrug;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.db.user.DbUser;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.ObjectType;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;
import org.dramevel.webapp.webwork.submission.LoadSubmissionsAction;
import org.dramevel.webapp.webwork.submission.UploadPathwayAction;
import org.dramevel.webapp.webwork.view.ViewPathwayAction;

/**
 * A GPML pathway uploaded through the real XWork configuration (converted to BioPAX level 3 and
 * imported), shown, edited and downloaded; then the rules of the upload.
 */
public class PathwayUploadTest {
  /**
   * A class rule, so the folder and the uploaded file last from setup until every test has run.
   */
  @ClassRule
  public static final TemporaryFolder sf_folder = new TemporaryFolder();

  /** A tiny pathway: codeine to morphine (two stored drugs), catalysed by the test gene, in a cell. */
  private static final String sf_gpml =
      "<Pathway xmlns='http://pathvisio.org/GPML/2013a' Name='Test Codeine Pathway' Organism='Homo sapiens'>"
      + " <DataNode TextLabel='codeine' GraphId='n1' Type='Metabolite'><Attribute Key='pgkb.type' Value='Drug'/>"
      + "  <Graphics CenterX='100' CenterY='100' Width='80' Height='20'/><Xref Database='DrameVel' ID='PA900002'/></DataNode>"
      + " <DataNode TextLabel='morphine' GraphId='n2' Type='Metabolite'><Attribute Key='pgkb.type' Value='Drug'/>"
      + "  <Graphics CenterX='300' CenterY='100' Width='80' Height='20'/><Xref Database='DrameVel' ID='PA900003'/></DataNode>"
      + " <DataNode TextLabel='" + TestData.GENE_SYMBOL + "' GraphId='n3' Type='GeneProduct'><Attribute Key='pgkb.type' Value='Gene'/>"
      + "  <Graphics CenterX='200' CenterY='50' Width='80' Height='20'/><Xref Database='DrameVel' ID='" + TestData.GENE_ID + "'/></DataNode>"
      + " <Interaction GraphId='i1'><Graphics><Point X='140' Y='100' GraphRef='n1'/><Point X='260' Y='100' GraphRef='n2' ArrowHead='Arrow'/>"
      + "  <Anchor Position='0.5' Shape='None' GraphId='a1'/></Graphics></Interaction>"
      + " <Interaction GraphId='i2'><Graphics><Point X='200' Y='60' GraphRef='n3'/>"
      + "  <Point X='200' Y='100' GraphRef='a1' ArrowHead='mim-catalysis'/></Graphics></Interaction>"
      + " <Shape GraphId='s1'><Attribute Key='pgkb.type' Value='Cell'/>"
      + "  <Graphics CenterX='200' CenterY='100' Width='400' Height='200' ShapeType='Rectangle'/></Shape>"
      + "</Pathway>";

  /**
   * Set by upload from the submission title with "Pathway_" cut off: a title "Pathway_PA123" gives
   * "PA123"; curatorCall and every test read it.
   */
  private static String s_pathwayId;

  /**
   * Uploads the pathway once as the curator.
   */
  @BeforeClass
  public static void upload() throws Exception {
    // ObjectEditTest.prepare runs first; the user under ObjectEditTest.CURATOR_ID is read back
    // later by storedCurator.
    ObjectEditTest.prepare();
    // Two sessions: the default one for the drugs and one on LIVE for the DramevelObjects rows.
    Session drugs = WebTestSupport.session();
    // the drugs (Drugs and Genes are shared; LIVE needs its own DramevelObjects rows for the copy to LIVE)
    Session live = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
    try {
      for (String[] drug : new String[][] {{"PA900002", "codeine"}, {"PA900003", "morphine"}}) {
        // A drug is saved only when no row has its accession id, so rerunning setup adds no
        // duplicates.
        if (drugs.get(DbDrug.class, drug[0]) == null) {
          DbDrug dbDrug = new DbDrug();
          dbDrug.setAccessionId(drug[0]);
          dbDrug.setObjectType(ObjectType.DRUG);
          dbDrug.setName(drug[1]);
          drugs.save(dbDrug);
        }
      }
      for (Object[] obj : new Object[][] {{"PA900002", ObjectType.DRUG}, {"PA900003", ObjectType.DRUG}, {TestData.GENE_ID, ObjectType.GENE}}) {
        // Inserts only when no row has the id yet; parameters 0 and 2 are both the accession id,
        // parameter 1 the object type's numeric id.
        live.createSQLQuery("insert into DramevelObjects (dramevelAccessionId, dramevelObjTypeId) select ?, ? from dual"
            + " where not exists (select 1 from DramevelObjects where dramevelAccessionId = ?)")
            .setString(0, (String)obj[0]).setInteger(1, ((ObjectType)obj[1]).getId()).setString(2, (String)obj[0]).executeUpdate();
      }
      // Both sessions are committed before either is closed; the finally block closes them even if
      // a commit throws.
      HibernateUtils.commit(drugs);
      HibernateUtils.commit(live);
    } finally {
      HibernateUtils.close(drugs);
      HibernateUtils.close(live);
    }
    File gpml = sf_folder.newFile("codeine.gpml");
    Files.write(gpml.toPath(), sf_gpml.getBytes(StandardCharsets.UTF_8));
    // The title is sent, yet the submission's title comes back built from the new id, as the check
    // below shows.
    WebTestSupport.Call call = uploadCall(gpml, "codeine.gpml").param("title", "Codeine");
    call.m_session.put("pgkbUser", storedCurator());
    // The stored user, not one made by WebTestSupport.user, so the roles it has in the database
    // take part in the upload.
    assertEquals("success", call.run("/submission", "uploadPathway"));
    // a new pathway is named after its id until a curator names it; the submission takes that name
    Submission submission = ((UploadPathwayAction)call.action()).getSubmission();
    assertTrue(submission.getTitle().startsWith("Pathway_PA"));
    // Every later test depends on this id; if setup fails here, all of them fail with it.
    s_pathwayId = submission.getTitle().substring("Pathway_".length());
    // A successful upload forwards back to the upload page.
    assertEquals("/submission/uploadPathway.jsp", call.m_forwardedTo);
  }

  /**
   * The signed-in curator as sign-in loads it, with the submitting role in project 2.
   */
  private static Object storedCurator() {
    // The user is loaded in a short session that is closed before returning, so the object leaves
    // detached.
    Session users = WebTestSupport.session();
    try {
      return users.get(DbUser.class, ObjectEditTest.CURATOR_ID);
    } finally {
      HibernateUtils.close(users);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static WebTestSupport.Call uploadCall(File file, String fileName) {
    WebTestSupport.Call call = new WebTestSupport.Call();
    // Marked as a POST.
    call.m_method = "POST";
    // what the fileUpload interceptor puts into the parameters
    ((Map)call.m_params).put(UploadPathwayAction.FILE_PARAM, new File[] {file});
    // The client file name travels as its own parameter, FILE_PARAM plus "FileName", apart from
    // the file itself.
    call.param(UploadPathwayAction.FILE_PARAM + "FileName", fileName);
    return call;
  }

  private static WebTestSupport.Call curatorCall() {
    WebTestSupport.Call call = new WebTestSupport.Call().param("objId", s_pathwayId);
    // This user is built in memory with curator and developer privileges under the same id as the
    // stored curator.
    call.m_session.put("pgkbUser", WebTestSupport.user(ObjectEditTest.CURATOR_ID, UserPrivilege.DRAMEVEL_CURATOR, UserPrivilege.DRAMEVEL_DEV));
    call.m_method = "POST";
    return call;
  }

  @Test
  public void pathwaySubmissionIsListedInItsProject() throws Exception {
    // Submissions are listed per project; project 2 is where the stored curator submits.
    WebTestSupport.Call call = curatorCall().param("projectId", "2");
    assertEquals("success", call.run("/submission", "loadSubmissions"));
    LoadSubmissionsAction list = (LoadSubmissionsAction)call.action();
    // the uploaded pathway's submission
    assertTrue(list.getHasSubmissions() && !list.getPathwaySubmissions().isEmpty());
  }

  @Test
  public void uploadedPathwayIsShown() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("objId", s_pathwayId);
    // loadObject sends the pathway id on to the pathway view, whose own result is read from the
    // forwarded call.
    assertEquals("redirect", call.run("", "loadObject"));
    WebTestSupport.Call view = call.m_forwardedCall;
    assertEquals("success", view.m_proxy.getInvocation().getResultCode());
    ViewPathwayAction action = (ViewPathwayAction)view.action();
    assertEquals(s_pathwayId, action.getPathway().getAccessionId());
    // The uploaded pathway ends up as exactly one component.
    assertEquals(1, action.getComponents().size());
  }

  @Test
  public void pathwayDataIsDownloaded() throws Exception {
    // a file of an earlier run (the same id) would be served from the five-day cache
    Files.deleteIfExists(new File(System.getProperty("java.io.tmpdir"), s_pathwayId + ".gpml").toPath());
    WebTestSupport.Call call = curatorCall().param("pathwayPANumber", s_pathwayId).param("pathwayName", "Test Codeine Pathway")
        .param("downloadType", "gpml");
    assertEquals("success", call.run("", "downloadPathwayData"));
    // The GPML download equals the uploaded text byte for byte, so the upload stores the file as
    // sent.
    assertEquals(sf_gpml, new String(call.m_bytes.toByteArray(), StandardCharsets.UTF_8));

    // the components as a zip (cached in java.io.tmpdir)
    WebTestSupport.Call zip = curatorCall().param("pathwayPANumber", s_pathwayId).param("pathwayName", "Test Codeine Pathway")
        .param("downloadType", "components").param("zip", "true");
    assertEquals("success", zip.run("", "downloadPathwayData"));
    ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.m_bytes.toByteArray()));
    // The components come zipped, and the first entry is named after the pathway id with .tsv.
    assertEquals(s_pathwayId + ".tsv", entries.getNextEntry().getName());
  }

  @Test
  public void pathwayIsEdited() throws Exception {
    WebTestSupport.Call name = curatorCall().param("property", "Test Codeine Pathway");
    // The rename answers ajaxResult and writes the new name back as the whole response.
    assertEquals("ajaxResult", name.run("/annotation", "ajaxUpdateNameUpdatePathway"));
    assertEquals("Test Codeine Pathway", name.m_out.toString());

    WebTestSupport.Call flip = curatorCall();
    // The flag is flipped, not set, so the check below expects it to start unset.
    assertEquals("success", flip.run("/annotation", "flipReviewFlagUpdatePathway"));
    Session session = WebTestSupport.session();
    try {
      // Read straight from the database through a new session, not from the action.
      Pathway pathway = (Pathway)session.get(DbPathway.class, s_pathwayId);
      assertEquals("Test Codeine Pathway", pathway.getName());
      assertTrue(pathway.isUnderReview());
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void pathwayIsCopiedToLive() throws Exception {
    WebTestSupport.Call copy = curatorCall();
    String result = copy.run("/annotation", "updateLivePathwayUpdatePathway");
    // The action errors are the failure message, so a refused copy shows why.
    assertEquals(((BasicAction)copy.action()).getActionErrors().toString(), "success", result);
    Session preview = WebTestSupport.session();
    Session live = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
    try {
      // the conversion and its control both name the join table PwyCtrlTargetAssoc
      assertEquals(((Pathway)preview.get(DbPathway.class, s_pathwayId)).getPathwayComponents().size(),
          ((Pathway)live.get(DbPathway.class, s_pathwayId)).getPathwayComponents().size());
    } finally {
      HibernateUtils.close(live);
      HibernateUtils.close(preview);
    }
  }

  /**
   * An element naming a PA id that is no stored gene fails content validation.
   */
  @Test
  public void unknownGeneFailsContentValidation() throws Exception {
    File gpml = sf_folder.newFile("unknown.gpml");
    // The same pathway with the gene's id replaced by one that is not stored.
    Files.write(gpml.toPath(), sf_gpml.replace(TestData.GENE_ID, "PA999998").getBytes(StandardCharsets.UTF_8));
    WebTestSupport.Call call = uploadCall(gpml, "unknown.gpml").param("title", "Unknown gene");
    call.m_session.put("pgkbUser", storedCurator());
    // The upload returns input and names the failure in its action errors.
    assertEquals("input", call.run("/submission", "uploadPathway"));
    String errors = ((UploadPathwayAction)call.action()).getActionErrors().toString();
    assertTrue(errors, errors.contains("Failed content validation"));
  }

  @Test
  public void onlyGpmlFilesFromSubmittersAreTaken() throws Exception {
    // An empty file whose name ends in .owl.
    File owl = sf_folder.newFile("codeine.owl");
    WebTestSupport.Call wrongFile = uploadCall(owl, "codeine.owl").param("title", "Codeine");
    wrongFile.m_session.put("pgkbUser", storedCurator());
    assertEquals("input", wrongFile.run("/submission", "uploadPathway"));
    UploadPathwayAction action = (UploadPathwayAction)wrongFile.action();
    // The wrong file type is reported as a field error on the file parameter, and the user stays
    // on the upload page.
    assertTrue(action.getFieldErrors().containsKey(UploadPathwayAction.FILE_PARAM));
    assertEquals("/submission/uploadPathway.jsp", wrongFile.m_forwardedTo);

    // a signed-in user without a submitting role in any project, even a developer
    WebTestSupport.Call developer = uploadCall(owl, "codeine.gpml").param("title", "Codeine");
    DbUser user = WebTestSupport.user("developer", UserPrivilege.DRAMEVEL_DEV);
    // The roles are emptied, so only the DRAMEVEL_DEV privilege is left; the name says .gpml, so
    // the refusal comes from the missing role and not from the file type.
    user.setRoles(new TreeSet<UserRole>());
    developer.m_session.put("pgkbUser", user);
    assertEquals("input", developer.run("/submission", "uploadPathway"));
    assertTrue(((UploadPathwayAction)developer.action()).getActionErrors().contains("You do not have sufficient privileges to do this."));
  }
}
