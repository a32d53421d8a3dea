/*
 * Runs the download actions through the XWork configuration. Before the tests, a file is written
 * under target/common and is then fetched by name. A name containing "../" gets the knownHack
 * result with status 403 and no bytes, while an absent name gets error. The gene haplotype
 * download returns a TSV file named after the gene symbol. The attachment test saves an upload as
 * a developer, downloads it under its cleaned name, and sees a second save under that name refused
 * with input.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Sets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.db.user.DbUser;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.webapp.webwork.CommonFileAccessAction;
import org.dramevel.webapp.webwork.DownloadDataAction;
import org.dramevel.xwork.actions.BasicAction;

/**
 * A file of the common folder (common.dir of xwork.xml), a gene's haplotype table and an
 * uploaded attachment are downloaded through the real XWork configuration; names that climb out of
 * the common folder are refused.
 */
public class FilesTest {
  /**
   * Relative to the working directory; the common download is expected to read from this folder.
   */
  private static final File sf_commonDir = new File("target/common");

  @BeforeClass
  public static void start() throws Exception {
    WebTestSupport.start();
    // Written before any test runs, and overwritten on each run, so the download always finds the
    // same text.
    FileUtils.writeStringToFile(new File(sf_commonDir, "release-notes.txt"), "common file", StandardCharsets.UTF_8);
  }

  @Test
  public void commonFileIsDownloaded() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("filename", "release-notes.txt");
    assertEquals("success", call.run("", "downloadCommonFileAccess"));
    assertEquals("common file", call.m_bytes.toString("UTF-8"));
    // The content type is taken from the file, and ".txt" is served as text/plain.
    assertEquals("text/plain", ((CommonFileAccessAction)call.action()).getContentType());
  }

  @Test
  public void namesOutsideTheCommonFolderAreRefused() throws Exception {
    // This path climbs out and lands back on the very same file, yet it is refused, so the check
    // is on the name itself and not on where the name resolves.
    WebTestSupport.Call call = new WebTestSupport.Call().param("filename", "../common/release-notes.txt");
    assertEquals("knownHack", call.run("", "downloadCommonFileAccess"));
    assertEquals(403, call.m_status);
    assertEquals(0, call.m_bytes.size());

    WebTestSupport.Call missing = new WebTestSupport.Call().param("filename", "absent.txt");
    assertEquals("error", missing.run("", "downloadCommonFileAccess"));
  }

  @Test
  public void geneHaplotypesAreDownloadedAsTsv() throws Exception {
    TestData.storeGene();
    WebTestSupport.Call call = new WebTestSupport.Call().param("objId", TestData.GENE_ID).param("data", "haplotype").param("format", "tsv");
    // An empty DbUser stored under pgkbUser stands for a signed-in user here.
    call.m_session.put("pgkbUser", new DbUser());
    assertEquals("success", call.run("", "downloadData"));
    // The file name is built from the gene symbol plus "-haplotypes.tsv".
    assertEquals(TestData.GENE_SYMBOL + "-haplotypes.tsv", ((DownloadDataAction)call.action()).getFilename());
    assertTrue(call.m_bytes.toString("UTF-8").startsWith("All alleles are displayed on the positive chromosomal strand."));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void uploadedAttachmentIsDownloaded() throws Exception {
    File upload = File.createTempFile("upload", ".tmp");
    FileUtils.writeStringToFile(upload, "a,b\n1,2\n", StandardCharsets.UTF_8);
    DbUser developer = new DbUser();
    developer.setUserId("filesTester");
    developer.setPrivileges(Sets.newTreeSet(Sets.newHashSet(UserPrivilege.DRAMEVEL_DEV)));

    // Saved under the name "table (1).csv", with the upload passed as a File array in the raw
    // parameter map. The download below shows that the stored name is table_1_.csv.
    WebTestSupport.Call save = new WebTestSupport.Call().param("dataFileFileName", "table (1).csv");
    save.m_session.put("pgkbUser", developer);
    ((Map)save.m_params).put("dataFile", new File[] {upload});
    // Attachments are saved through the /dev namespace by a user holding DRAMEVEL_DEV.
    assertEquals("success", save.run("/dev", "saveEditAttachment"));

    WebTestSupport.Call download = new WebTestSupport.Call().param("filename", "table_1_.csv");
    assertEquals("success", download.run("", "download"));
    assertEquals("a,b\n1,2\n", download.m_bytes.toString("UTF-8"));

    WebTestSupport.Call again = new WebTestSupport.Call().param("dataFileFileName", "table_1_.csv");
    again.m_session.put("pgkbUser", developer);
    ((Map)again.m_params).put("dataFile", new File[] {upload});
    // A second save under a name already in use answers input, with an action error saying the
    // name is taken.
    assertEquals("input", again.run("/dev", "saveEditAttachment"));
    assertTrue(((BasicAction)again.action()).getActionErrors().toString().contains("already using the name"));
  }
}
