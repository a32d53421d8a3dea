/*
 * Tests run DiseaseCommand.main with the arguments execute, a change-list path and failFast,
 * against diseases made by createPreviewDisease. They then check PREVIEW and LIVE in new sessions.
 * A change list is a changelist root holding operation elements; the type attribute picks DELETE,
 * APPROVE or MERGE, and ids go in a source attribute or target children. The merge test needs two
 * runs in order: the first approves both diseases, and only then does the second merge them.
 */
package org.dramevel.dictionary.disease;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.db.DbAlternateName;
import org.dramevel.db.DbDisease;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.hibernate.TestDatabase;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The disease dictionary run through its command-line start on a change list written by hand.
 */
public class DiseaseCommandStartTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void startDatabase() throws Exception {
    // Started once for the class; every change-list run and session below depends on it.
    TestDatabase.start();
  }


  /**
   * DELETE removes a disease from PREVIEW (and its LIVE rows, through the given SQL); APPROVE
   * copies another to LIVE.
   */
  @Test
  public void executeDeletesAndApproves() throws Exception {
    // Two diseases are needed so that one can be deleted and the other approved in the same change
    // list.
    String deleted = createPreviewDisease("disease to delete");
    String approved = createPreviewDisease("disease to approve");
    File changelist = m_folder.newFile("diseases.xml");
    // DELETE names its disease in a target element, while APPROVE names it in the source
    // attribute.
    Files.write(changelist.toPath(), ("<changelist>\n" +
        "  <operation type=\"DELETE\"><target>" + deleted + "</target></operation>\n" +
        "  <operation type=\"APPROVE\" source=\"" + approved + "\"/>\n" +
        "</changelist>\n").getBytes(StandardCharsets.UTF_8));

    DiseaseCommand.main(new String[] {"execute", changelist.getPath(), "failFast"});

    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    Session live = HibernateUtils.getLiveSession();
    try {
      assertNull(preview.get(DbDisease.class, deleted));
      assertEquals("disease to approve", ((DbDisease)live.get(DbDisease.class, approved)).getName());
      // APPROVE adds the LIVE copy but leaves the PREVIEW row in place.
      assertNotNull(preview.get(DbDisease.class, approved));
    } finally {
      // Both sessions are closed even when an assertion fails.
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
  }


  /**
   * MERGE of two approved diseases moves the source's names onto the target and deletes the
   * source, whose own alternate names the merge has loaded.
   */
  @Test
  public void executeMergesDiseaseWithAlternateNames() throws Exception {
    // keep starts with the alternate name Colitides and dump with Colitis gravis, so after the
    // merge keep must carry both names plus dump's main name.
    String keep = createPreviewDisease("Colitis", "Colitides");
    String dump = createPreviewDisease("Ulcerative colitis", "Colitis gravis");
    File approve = m_folder.newFile("approve.xml");
    Files.write(approve.toPath(), ("<changelist>\n" +
        "  <operation type=\"APPROVE\" source=\"" + keep + "\"/>\n" +
        "  <operation type=\"APPROVE\" source=\"" + dump + "\"/>\n" +
        "</changelist>\n").getBytes(StandardCharsets.UTF_8));
    // The first run only approves both diseases, which the merge below works on.
    DiseaseCommand.main(new String[] {"execute", approve.getPath(), "failFast"});
    File merge = m_folder.newFile("merge.xml");
    Files.write(merge.toPath(), ("<changelist>\n" +
        "  <operation type=\"MERGE\" source=\"" + dump + "\"><target>" + keep + "</target></operation>\n" +
        "</changelist>\n").getBytes(StandardCharsets.UTF_8));

    // MERGE takes the disease to remove as source and the disease to keep as target.
    DiseaseCommand.main(new String[] {"execute", merge.getPath(), "failFast"});

    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      // The merged-away disease no longer exists in PREVIEW.
      assertNull(preview.get(DbDisease.class, dump));
      Set<String> names = Sets.newHashSet();
      for (AlternateName altName : ((DbDisease)preview.get(DbDisease.class, keep)).getAlternateNames()) {
        names.add(altName.getName());
      }
      // keep's own name, Colitis, is not in the set, because only alternate names are collected;
      // comparing sets ignores their order.
      assertEquals(ImmutableSet.of("Colitides", "Colitis gravis", "Ulcerative colitis"), names);
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * Creates and commits one PREVIEW disease and returns its accession id, which is read after the
   * commit. Each alternate name is saved as a MeSH synonym before it is attached, and with no
   * alternate names the disease has none.
   */
  static String createPreviewDisease(String name, String... altNames) throws Exception {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbDisease disease = HibernateUtils.newInstance(preview, DbDisease.class);
      disease.setName(name);
      for (String altName : altNames) {
        AlternateName alternateName = HibernateUtils.newInstance(preview, DbAlternateName.class);
        alternateName.setName(altName);
        alternateName.setSource(DataSource.MESH);
        alternateName.setType(AlternateNameType.SYNONYM);
        preview.save(alternateName);
        disease.addAlternateName(alternateName);
      }
      preview.save(disease);
      HibernateUtils.commit(preview);
      return disease.getAccessionId();
    } finally {
      // Closed whether the save or the commit succeeds or throws.
      HibernateUtils.close(preview);
    }
  }
}
