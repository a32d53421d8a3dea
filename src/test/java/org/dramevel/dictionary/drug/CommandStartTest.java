package org.dramevel.dictionary.drug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.lucene.index.IndexWriterConfig;
import org.dramevel.Global;
import org.dramevel.db.DbDrug;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The drug dictionary run through its command-line start on a change list written by hand, with
 * the folders its validation asks for (made where the settings name them when missing).
 */
public class CommandStartTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void prepare() throws Exception {
    TestDatabase.start();
    new File(Global.getPropertiesEvaluator().getFileProperty("openeye.dir"), "bin").mkdirs();
    new File(Global.getPropertiesEvaluator().getFileProperty("common.dir"), "drugImages").mkdirs();
    File dictionaryIndex = Global.getPropertiesEvaluator().getFileProperty("dictionary.index.dir");
    if (dictionaryIndex.list() == null || dictionaryIndex.list().length == 0) {
      LuceneUtils.createIndexWriter(dictionaryIndex, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
  }


  /**
   * MERGE moves one drug into another and deletes it (PREVIEW and LIVE, through the given SQL);
   * APPROVE copies the kept drug to LIVE.
   */
  @Test
  public void executeMergesAndApproves() throws Exception {
    String dump = createPreviewDrug("drug to merge");
    String keep = createPreviewDrug("drug to keep");
    File changelist = m_folder.newFile("drugs.xml");
    Files.write(changelist.toPath(), ("<changelist>\n" +
        "  <operation type=\"MERGE\" source=\"" + dump + "\"><target>" + keep + "</target></operation>\n" +
        "  <operation type=\"APPROVE\" source=\"" + keep + "\"/>\n" +
        "</changelist>\n").getBytes(StandardCharsets.UTF_8));

    Command.main(new String[] {"execute", changelist.getPath(), "failFast"});

    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    Session live = HibernateUtils.getLiveSession();
    try {
      assertNull(preview.get(DbDrug.class, dump));
      assertEquals("drug to keep", ((DbDrug)live.get(DbDrug.class, keep)).getName());
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
  }


  /**
   * UPDATE of a PA id that names no drug is refused by the validation.
   */
  @Test
  public void updateOfUnknownDrugFailsValidation() throws Exception {
    File changelist = m_folder.newFile("unknown.xml");
    Files.write(changelist.toPath(), ("<changelist><operation type=\"UPDATE\" system=\"drugBank\">"
        + "<target>PA996197</target></operation></changelist>").getBytes(StandardCharsets.UTF_8));

    PgkbException ex = assertThrows(PgkbException.class,
        () -> Command.main(new String[] {"execute", changelist.getPath(), "failFast"}));
    assertTrue(ex.getMessage(), ex.getMessage().contains("Could not find Accession Ids\n[PA996197]"));
  }


  /**
   * MIGRATE to a DrugBank id that the dictionary lacks fails and leaves the drug as it was.
   */
  @Test
  public void migrateToUnknownDrugBankIdKeepsTheDrug() throws Exception {
    String drug = createPreviewDrug("drug to migrate");
    File changelist = m_folder.newFile("migrate.xml");
    Files.write(changelist.toPath(), ("<changelist><operation type=\"MIGRATE\" system=\"drugBank\""
        + " source=\"DB99999\"><target>" + drug + "</target></operation></changelist>").getBytes(StandardCharsets.UTF_8));

    assertThrows(Exception.class,
        () -> Command.main(new String[] {"execute", changelist.getPath(), "failFast"}));

    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      assertEquals("drug to migrate", ((DbDrug)preview.get(DbDrug.class, drug)).getName());
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * DrugBank fields come joined with "|" (DrugBankXmlSource); the command splits them back.
   */
  @Test
  public void drugBankFieldsSplitOnBar() {
    assertEquals(Arrays.asList("Aspirin", "Acetylsalicylic acid"),
        DrugDictUtils.splitDrugbankField("Aspirin|Acetylsalicylic acid|"));
    assertEquals(0, DrugDictUtils.splitDrugbankField(null).size());
  }


  private static String createPreviewDrug(String name) throws Exception {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbDrug drug = HibernateUtils.newInstance(preview, DbDrug.class);
      drug.setName(name);
      preview.save(drug);
      HibernateUtils.commit(preview);
      return drug.getAccessionId();
    } finally {
      HibernateUtils.close(preview);
    }
  }
}
