package org.dramevel.dictionary.drug;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.index.IndexWriterConfig;
import org.dramevel.Global;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recordserver.RecordServer;

/**
 * B2 ADD from PubChem reading the compound's record page through the stand-in of the outside web
 * servers (stubs/recordserver, serving its own records folder), reached as the JVM's HTTP proxy.
 */
public class CommandPubChemTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void prepare() throws Exception {
    TestDatabase.start();
    new File(Global.getPropertiesEvaluator().getFileProperty("common.dir"), "drugImages").mkdirs();
    File dictionaryIndex = Global.getPropertiesEvaluator().getFileProperty("dictionary.index.dir");
    if (dictionaryIndex.list() == null || dictionaryIndex.list().length == 0) {
      LuceneUtils.createIndexWriter(dictionaryIndex, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
  }


  /**
   * The new drug gets the SMILES and formula of the compound record.
   */
  @Test
  public void addFromPubChemTakesTheCompoundRecord() throws Exception {
    File changelist = m_folder.newFile("drugs.xml");
    Files.write(changelist.toPath(), "<changelist><operation type=\"ADD\" system=\"pubChemCompound\" source=\"2244\"/></changelist>"
        .getBytes(StandardCharsets.UTF_8));
    RecordServer server = new RecordServer(new File("stubs/recordserver/records"), 0);
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    Command command = new Command();
    try {
      // as DRAMEVEL_USER=tester would
      command.setUserId("tester");
      command.setFailFast(true);
      command.readXmlChangelist(changelist);
      command.execute();
    } finally {
      command.close();
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop();
    }

    String drugId = command.getModifiedAccIds().iterator().next();
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      Set<String> texts = new TreeSet<>();
      for (Object result : preview.createQuery("from DbDataAnnotation").list()) {
        DataAnnotation annotation = (DataAnnotation)result;
        if (((AccessionIdentifier)annotation.getTargets().first()).getAccessionId().equals(drugId)) {
          texts.add(annotation.getType() + " " + annotation.getText());
        }
      }
      assertTrue(texts.toString(), texts.contains(DataAnnotationType.SMILES_CANON + " "
          + DrugUtils.canonicalize("CC(=O)OC1=CC=CC=C1C(=O)O")));
      assertTrue(texts.toString(), texts.contains(DataAnnotationType.CHEM_FORMULA + " C9H8O4"));
    } finally {
      HibernateUtils.close(preview);
    }
  }
}
