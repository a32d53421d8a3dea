/*
 * Tests run the drug dictionary's Command on change lists built in memory, and on its images task,
 * then read back drugs and their data annotations in PREVIEW. execute writes the XML to a
 * temporary file and calls readXmlChangelist and then execute as user tester in fail-fast mode,
 * closing the command in every case. Helpers save ATC terms, find a drug's accession id by name,
 * and collect a drug's SMILES_ISO texts. SMILES are compared after CDK canonicalizes both sides,
 * so any spelling of the right structure passes. prepare starts the database once, creates the
 * image folder, and creates a Lucene dictionary index when none is there.
 */
package org.dramevel.dictionary.drug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.lucene.index.IndexWriterConfig;
import org.dramevel.Global;
import org.dramevel.api.DataSource;
import org.dramevel.api.OntologyResource;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.db.DbDrug;
import org.dramevel.db.DbOntologyTerm;
import org.dramevel.dictionary.drug.db.AtcDrug;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateUtils.Database;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.DrugUtils;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import recordserver.RecordServer;

/**
 * The drug dictionary through the OpenEye programs' stand-ins of <code>openeye.dir</code> (stubs/openeye/bin): nam2mol
 * turns a new drug's name into a SMILES, mol2img draws the images of a SMILES; and through the
 * record server for PubChem's record pages.
 */
public class CommandOpenEyeTest {
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @BeforeClass
  public static void prepare() throws Exception {
    TestDatabase.start();
    // The images test reads its GIFs from this folder under common.dir.
    new File(Global.getPropertiesEvaluator().getFileProperty("common.dir"), "drugImages").mkdirs();
    File dictionaryIndex = Global.getPropertiesEvaluator().getFileProperty("dictionary.index.dir");
    // list() returns null when the path is missing or is not a directory; in that case, or when
    // the folder is empty, an index is created in CREATE mode.
    if (dictionaryIndex.list() == null || dictionaryIndex.list().length == 0) {
      // The writer is closed at once, so only the empty index it created is left.
      LuceneUtils.createIndexWriter(dictionaryIndex, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
  }


  /**
   * ADD of an ATC class gives the new drug the SMILES nam2mol makes of its name; a name it can't
   * read gives none.
   */
  @Test
  public void addFromAtcTakesTheSmilesOfTheName() throws Exception {
    // One name a chemical name converter can read and one it cannot, saved as PREVIEW ATC terms
    // keyed by their codes.
    saveAtcClass("X99XA", "2-hydroxybenzoic acid");
    saveAtcClass("X99XB", "no such chemical");
    // Fail-fast is on, yet the unreadable name is expected to give a drug without SMILES rather
    // than a failure.
    execute("<operation type=\"ADD\" system=\"ATC\" source=\"X99XA\"/>"
        + "<operation type=\"ADD\" system=\"ATC\" source=\"X99XB\"/>");

    List<String> smiles = smiles(drugId("2-hydroxybenzoic acid"));
    assertEquals(1, smiles.size());
    // the structure of salicylic acid, in whatever SMILES form
    SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
    SmilesGenerator canonical = new SmilesGenerator(SmiFlavor.Canonical);
    // Both strings are parsed and rewritten in CDK's canonical form, so for example
    // O=C(O)c1ccccc1O and OC(=O)c1ccccc1O compare equal.
    assertEquals(canonical.create(parser.parseSmiles("OC(=O)c1ccccc1O")), canonical.create(parser.parseSmiles(smiles.get(0))));
    // The list is also empty when no drug of that name exists: drugId then returns null, and no
    // accession id equals null.
    assertEquals("[]", smiles(drugId("no such chemical")).toString());
  }


  /**
   * ADD of an ATC drug (a 7-character code of the dictionary's ATC table) stores the SMILES of its
   * name once.
   */
  @Test
  public void addFromAtcDrugStoresItsSmilesOnce() throws Exception {
    // The ATC class X98XA is saved first; the drug code X98XA01 extends it by two digits.
    saveAtcClass("X98XA", "hydroxybenzoic acids");
    Session dictionary = HibernateUtils.getDictionarySession();
    try {
      // The ATC drug row goes to the dictionary database, not PREVIEW.
      AtcDrug atcDrug = HibernateUtils.newInstance(dictionary, AtcDrug.class);
      atcDrug.setAtcCode("X98XA01");
      atcDrug.setName("4-hydroxybenzoic acid");
      dictionary.save(atcDrug);
      HibernateUtils.commit(dictionary);
    } finally {
      HibernateUtils.close(dictionary);
    }
    execute("<operation type=\"ADD\" system=\"ATC\" source=\"X98XA01\"/>");

    // One SMILES, not two, must be stored for the drug made from the ATC drug row.
    assertEquals(1, smiles(drugId("4-hydroxybenzoic acid")).size());
  }


  /**
   * UPSMILES gives a stored drug the SMILES nam2mol makes of its name.
   */
  @Test
  public void updateSmilesTakesTheSmilesOfTheName() throws Exception {
    String drugId;
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbDrug drug = HibernateUtils.newInstance(preview, DbDrug.class);
      drug.setName("benzoic acid");
      preview.save(drug);
      HibernateUtils.commit(preview);
      drugId = drug.getAccessionId();
    } finally {
      HibernateUtils.close(preview);
    }
    // UPSMILES names an existing drug by its accession id in a target element.
    execute("<operation type=\"UPSMILES\"><target>" + drugId + "</target></operation>");

    SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
    SmilesGenerator canonical = new SmilesGenerator(SmiFlavor.Canonical);
    List<String> smiles = smiles(drugId);
    assertEquals(1, smiles.size());
    assertEquals(canonical.create(parser.parseSmiles("OC(=O)c1ccccc1")), canonical.create(parser.parseSmiles(smiles.get(0))));
  }


  /**
   * <code>images</code> draws each SMILES into the four GIF sizes ChemUtils asks for.
   */
  @Test
  public void imagesAreDrawnFromTheSmiles() throws Exception {
    String drugId;
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbDrug drug = HibernateUtils.newInstance(preview, DbDrug.class);
      drug.setName("aspirin drawn");
      preview.save(drug);
      // Stored as a SMILES_ISO annotation credited to OPENEYE and tied to the drug; userId is set
      // before the save.
      DataAnnotation smiles = DrugUtils.newDataAnnotation(preview, "CC(=O)Oc1ccccc1C(=O)O", DataAnnotationType.SMILES_ISO,
          DataSource.OPENEYE, drug);
      smiles.setUserId("tester");
      preview.save(smiles);
      HibernateUtils.commit(preview);
      drugId = drug.getAccessionId();
    } finally {
      HibernateUtils.close(preview);
    }

    // images runs through main, with no change list, over the SMILES already stored.
    Command.main(new String[] {"images"});

    File images = new File(Global.getPropertiesEvaluator().getFileProperty("common.dir"), "drugImages");
    // The index i in the file name drugId-i.gif maps to sizes[i]: 0 is 200×200, 1 is 300×300, 2 is
    // 640×480 and 3 is 1024×768.
    int[][] sizes = {{200, 200}, {300, 300}, {640, 480}, {1024, 768}};
    for (int i = 0; i < sizes.length; i++) {
      BufferedImage image = ImageIO.read(new File(images, drugId + "-" + i + ".gif"));
      assertEquals(sizes[i][0], image.getWidth());
      assertEquals(sizes[i][1], image.getHeight());
      // the structure is drawn: the middle row crosses the ring in a colour other than white
      boolean drawn = false;
      for (int x = 0; x < image.getWidth(); x++) {
        // The mask drops the alpha byte so only RGB is compared with white; for example, opaque
        // black 0xFF000000 masks to 0x000000 and counts as drawn.
        drawn |= (image.getRGB(x, image.getHeight() / 2) & 0xffffff) != 0xffffff;
      }
      assertTrue(drawn);
    }
  }


  /**
   * ADD from PubChem reads the compound's record page through the stand-in of the outside web
   * servers (stubs/recordserver), reached as the JVM's HTTP proxy: the new drug gets the record's
   * SMILES and formula.
   */
  @Test
  public void addFromPubChemTakesTheCompoundRecord() throws Exception {
    // The port argument is 0, and the port actually in use is read back with getPort for the proxy
    // setting.
    RecordServer server = new RecordServer(new File("stubs/recordserver/records"), 0);
    // These two system properties send the JVM's plain-HTTP URL connections through the local
    // record server.
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    Command command;
    try {
      command = execute("<operation type=\"ADD\" system=\"pubChemCompound\" source=\"2244\"/>");
    } finally {
      // Cleared, and the server stopped, in finally, so later tests never route through a stopped
      // proxy.
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      server.stop();
    }

    // The first of the command's modified accession ids is taken as the drug this single ADD
    // created.
    String drugId = command.getModifiedAccIds().iterator().next();
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      Set<String> texts = new TreeSet<>();
      for (Object result : preview.createQuery("from DbDataAnnotation").list()) {
        DataAnnotation annotation = (DataAnnotation)result;
        // An annotation's first target is taken as the drug it belongs to.
        if (((AccessionIdentifier)annotation.getTargets().first()).getAccessionId().equals(drugId)) {
          texts.add(annotation.getType() + " " + annotation.getText());
        }
      }
      // The expected text is canonicalized with DrugUtils, so it matches whatever canonical
      // spelling DrugUtils gives the record's SMILES.
      assertTrue(texts.toString(), texts.contains(DataAnnotationType.SMILES_CANON + " "
          + DrugUtils.canonicalize("CC(=O)OC1=CC=CC=C1C(=O)O")));
      assertTrue(texts.toString(), texts.contains(DataAnnotationType.CHEM_FORMULA + " C9H8O4"));
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * Runs a change list of the given operations, as DRAMEVEL_USER=tester would.
   */
  private Command execute(String operations) throws Exception {
    // newFile() with no name gives a fresh unique file, so one test can call execute several
    // times.
    File changelist = m_folder.newFile();
    Files.write(changelist.toPath(), ("<changelist>" + operations + "</changelist>").getBytes(StandardCharsets.UTF_8));
    Command command = new Command();
    try {
      command.setUserId("tester");
      command.setFailFast(true);
      command.readXmlChangelist(changelist);
      command.execute();
    } finally {
      // Closed even when reading or executing throws; the command is returned so the caller can
      // read its modified ids.
      command.close();
    }
    return command;
  }

  private static void saveAtcClass(String code, String name) throws Exception {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      DbOntologyTerm atcClass = HibernateUtils.newInstance(preview, DbOntologyTerm.class);
      atcClass.setResource(OntologyResource.ATC);
      atcClass.setTerm(name);
      atcClass.setOntologyId(code);
      preview.save(atcClass);
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }
  }

  private static String drugId(String name) {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      // uniqueResult returns null when no drug has the name and throws when more than one does, so
      // drug names must stay distinct across these tests.
      return (String)preview.createQuery("select d.accessionId from DbDrug d where d.name=?").setParameter(0, name).uniqueResult();
    } finally {
      HibernateUtils.close(preview);
    }
  }

  private static List<String> smiles(String drugId) {
    Session preview = HibernateUtils.getSession(Database.PREVIEW);
    try {
      List<String> texts = new ArrayList<>();
      // Only SMILES_ISO annotations are read; the match on the first target is done in Java.
      for (Object result : preview.createQuery("from DbDataAnnotation da where da.type=?")
          .setParameter(0, DataAnnotationType.SMILES_ISO).list()) {
        DataAnnotation annotation = (DataAnnotation)result;
        if (((AccessionIdentifier)annotation.getTargets().first()).getAccessionId().equals(drugId)) {
          texts.add(annotation.getText());
        }
      }
      return texts;
    } finally {
      HibernateUtils.close(preview);
    }
  }
}
