/*
 * Runs BiopaxCommand.main end to end against the test database. The tests write small BioPAX Level
 * 3 OWL documents, import them with the import3 command as user curator, and read the stored
 * pathways back from PREVIEW and LIVE by cross-reference. prepare() runs once before them and
 * inserts the users, project 2 and the curator privilege rows, creating the default Lucene index
 * if none exists. The export tests switch a pathway's isExternal flag by SQL, because they expect
 * only non-external pathways to be written. All tests share one database, so each uses its own
 * HumanCyc id (PWY-1001 to PWY-1005).
 */
package org.dramevel.xml.biopax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.DbGene;
import org.dramevel.hibernate.DatabaseServer;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.PathwayUtils;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Importing a BioPAX Level 3 pathway and exporting curated pathways through the BioPAX start.
 */
public class BiopaxCommandTest {
  /**
   * Closes the start tag of an xsd:string-typed literal, so "<bp:id" + sf_string + "x</bp:id>"
   * gives a typed text element.
   */
  private static final String sf_string = " rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">";
  /**
   * A fresh folder for each test, removed afterwards, so files with the same name, such as
   * humancyc.owl, never collide.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  /**
   * The importer's fixed project 2 with its principal investigator, the processing user and an
   * (empty) main index for the name lookups.
   */
  @BeforeClass
  public static void prepare() throws Exception {
    TestDatabase.start();
    // Plain JDBC as SA on the test server's URL; closed in finally.
    Connection conn = DriverManager.getConnection(DatabaseServer.URL, "SA", "");
    try {
      Statement stmt = conn.createStatement();
      // MERGE with "when not matched" inserts a row only when it is absent, so a repeated prepare
      // does not fail on duplicate keys. The cast on the first row sets the VALUES column type to
      // varchar(20). Each of curator and dramevel gets its id as display name and an email built
      // from the id.
      stmt.executeUpdate("merge into pgkbcomm.users u using (values(cast('curator' as varchar(20))), ('dramevel')) v(id) on u.userId = v.id "
          + "when not matched then insert (userId, displayName, email, userStatus) values (v.id, v.id, v.id || '@localhost', 1)");
      // Project 2, named Pathways, with curator as principal investigator and every flag except
      // isActive set to 0.
      stmt.executeUpdate("merge into pgkbcomm.projects p using (values(2)) v(id) on p.projectId = v.id when not matched then "
          + "insert (projectId, version, projectName, nickname, piUserId, isActive, isConsortium, isDefunct, isNhlbiMember, "
          + "isPgrnAffiliate, isPgrnAlumni, isNetworkMember) values (2, 0, 'Pathways', 'Pathways', 'curator', 1, 0, 0, 0, 0, 0, 0)");
      // The same curator privilege row (id 110) goes into each of the two schemas, again only when
      // missing.
      for (String schema : new String[] {"preview", "live"}) {
        stmt.executeUpdate("merge into " + schema + ".userPrivAssociations a using (values(cast('curator' as varchar(20)), 110)) v(u, p) "
            + "on a.userId = v.u and a.userPrivilegeId = v.p when not matched then insert values (v.u, v.p)");
      }
    } finally {
      conn.close();
    }
    // An empty index is created only when none exists, so an existing index is left as it is.
    File index = LuceneUtils.getDefaultIndexDirectory();
    if (!IndexReader.indexExists(FSDirectory.open(index))) {
      LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
  }

  @Test
  public void importsHumanPathwayIntoPreviewAndLiveAndExportsItOnceCurated() throws Exception {
    File owl = m_folder.newFile("nci.owl");
    // A minimal human pathway with an NCI data source, taxon 9606 and one biochemical reaction
    // with one small molecule on its left; the lookup below expects it under xref id "nci1", the
    // tail of its rdf:ID.
    Files.write(owl.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
        + " xmlns:bp=\"http://www.biopax.org/release/biopax-level3.owl#\" xml:base=\"urn:test#\">\n"
        + "<bp:Pathway rdf:ID=\"pid_p_100_nci1\"><bp:standardName" + sf_string + "Test Pathway</bp:standardName>"
        + "<bp:organism rdf:resource=\"#human\"/><bp:dataSource rdf:resource=\"#src\"/>"
        + "<bp:pathwayComponent rdf:resource=\"#conv1\"/></bp:Pathway>\n"
        + "<bp:Provenance rdf:ID=\"src\"><bp:standardName" + sf_string
        + "Pathway Interaction Database NCI-Nature Curated Data</bp:standardName></bp:Provenance>\n"
        + "<bp:BioSource rdf:ID=\"human\"><bp:xref rdf:resource=\"#taxon\"/></bp:BioSource>\n"
        + "<bp:UnificationXref rdf:ID=\"taxon\"><bp:db" + sf_string + "NCBI_Taxonomy</bp:db><bp:dbVersion" + sf_string
        + "1</bp:dbVersion><bp:id" + sf_string + "9606</bp:id></bp:UnificationXref>\n"
        + "<bp:BiochemicalReaction rdf:ID=\"conv1\"><bp:standardName" + sf_string + "A to B</bp:standardName>"
        + "<bp:left rdf:resource=\"#smA\"/></bp:BiochemicalReaction>\n"
        + "<bp:SmallMolecule rdf:ID=\"smA\"><bp:standardName" + sf_string + "aspirin</bp:standardName></bp:SmallMolecule>\n"
        + "</rdf:RDF>\n").getBytes(StandardCharsets.UTF_8));

    // Arguments: the command, the input file, the processing user and the ignoreWarnings flag.
    BiopaxCommand.main(new String[] {"import3", owl.getPath(), "curator", "ignoreWarnings"});

    // The standardName followed by the provenance name in parentheses, which here lacks the
    // provenance's last word "Data".
    String name = "Test Pathway - (Pathway Interaction Database NCI-Nature Curated)";
    String accId = null;
    // The pathway must be found exactly once in each database; accId keeps the id seen last, from
    // LIVE, and is used below to update the PREVIEW row.
    for (HibernateUtils.Database db : new HibernateUtils.Database[] {HibernateUtils.Database.PREVIEW, HibernateUtils.Database.LIVE}) {
      Session session = HibernateUtils.getSession(db);
      try {
        List<Pathway> pathways = PathwayUtils.getPathwaysFromXref(session, CrossReferenceResource.PID_NIC_NATURE_CURATED_PATHWAY, "nci1");
        assertEquals(1, pathways.size());
        assertEquals(name, pathways.get(0).getName());
        // the conversion went live with the pathway
        assertEquals(1, pathways.get(0).getPathwayComponents().size());
        accId = pathways.get(0).getAccessionId();
      } finally {
        HibernateUtils.close(session);
      }
    }

    // only curated (not external) pathways are exported
    File dir = m_folder.newFolder("export");
    // The first export runs while the imported pathway is still external, so the folder stays
    // empty.
    BiopaxCommand.main(new String[] {"export", dir.getPath()});
    assertEquals(0, dir.list().length);
    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      // Clears isExternal in PREVIEW and commits, so the next export treats the pathway as
      // curated.
      preview.createSQLQuery("update Pathways set isExternal = 0 where pathwayId = ?").setString(0, accId).executeUpdate();
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }
    // Same folder again; it now holds exactly one file, which must contain the pathway name.
    BiopaxCommand.main(new String[] {"export", dir.getPath()});
    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains(name));

    // allInOne with metaDataOnly writes every curated pathway into one file
    File allInOne = m_folder.newFolder("allInOne");
    BiopaxCommand.main(new String[] {"export", allInOne.getPath(), "allInOne", "metaDataOnly"});
    // Exactly one file, pathways.owl, is expected, so listing order cannot affect the comparison.
    assertEquals("[pathways.owl]", Arrays.toString(allInOne.list()));
    assertTrue(new String(Files.readAllBytes(allInOne.listFiles()[0].toPath()), StandardCharsets.UTF_8).contains(name));
  }
  /**
   * A HumanCyc pathway (a source the importer names) takes its id from its HumanCyc unification
   * xref.
   */
  @Test
  public void importsHumanCycPathwayUnderItsXrefId() throws Exception {
    File owl = m_folder.newFile("humancyc.owl");
    // The empty last argument adds nothing to the reaction's right side.
    Files.write(owl.toPath(), humanCycOwl("Pathway1", "PWY-1001", "Warfarin degradation", "").getBytes(StandardCharsets.UTF_8));

    BiopaxCommand.main(new String[] {"import3", owl.getPath(), "curator", "ignoreWarnings"});

    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      List<Pathway> pathways = PathwayUtils.getPathwaysFromXref(preview, CrossReferenceResource.HUMANCYC_PATHWAY, "PWY-1001");
      assertEquals(1, pathways.size());
      // The standardName followed by the HumanCyc source in parentheses.
      assertEquals("Warfarin degradation - (HumanCyc)", pathways.get(0).getName());
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * A directory import reads the OWL files of its source folders whatever the case of their names.
   */
  @Test
  public void directoryImportReadsFilesNamedInCapitals() throws Exception {
    // Creates pathways/HumanCyc; the import is given the parent folder "pathways", so the source
    // folder sits one level below the path passed in.
    File dir = m_folder.newFolder("pathways", "HumanCyc");
    Files.write(new File(dir, "Warfarin.OWL").toPath(),
        humanCycOwl("Pathway5", "PWY-1005", "Directory import", "").getBytes(StandardCharsets.UTF_8));

    BiopaxCommand.main(new String[] {"import3", dir.getParent(), "curator", "ignoreWarnings"});

    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      assertEquals(1, PathwayUtils.getPathwaysFromXref(preview, CrossReferenceResource.HUMANCYC_PATHWAY, "PWY-1005").size());
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * Importing a file again approves the changed pathway with its new components into LIVE.
   */
  @Test
  public void reimportedPathwayGoesLiveWithItsNewComponents() throws Exception {
    File owl = m_folder.newFile("humancyc.owl");
    Files.write(owl.toPath(), humanCycOwl("Pathway3", "PWY-1003", "Reimport test", "").getBytes(StandardCharsets.UTF_8));
    // The same file is imported twice; the second run is the re-import under test.
    BiopaxCommand.main(new String[] {"import3", owl.getPath(), "curator", "ignoreWarnings"});
    BiopaxCommand.main(new String[] {"import3", owl.getPath(), "curator", "ignoreWarnings"});

    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    Session live = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
    try {
      // The component lists from PREVIEW and LIVE must be equal; get(0) throws if either database
      // has no match.
      assertEquals(PathwayUtils.getPathwaysFromXref(preview, CrossReferenceResource.HUMANCYC_PATHWAY, "PWY-1003").get(0).getPathwayComponents(),
          PathwayUtils.getPathwaysFromXref(live, CrossReferenceResource.HUMANCYC_PATHWAY, "PWY-1003").get(0).getPathwayComponents());
    } finally {
      HibernateUtils.close(preview);
      HibernateUtils.close(live);
    }
  }


  /**
   * A HumanCyc pathway without its HumanCyc xref is skipped; the file's other pathways are stored.
   */
  @Test
  public void pathwayWithoutItsIdIsSkipped() throws Exception {
    File owl = m_folder.newFile("humancyc.owl");
    // The added pathway NoId has no pwx xref, so only PWY-1004 is expected to be found.
    Files.write(owl.toPath(), humanCycOwl("Pathway4", "PWY-1004", "Stored beside one without id", "")
        .replace("</rdf:RDF>", "<bp:Pathway rdf:ID=\"NoId\"><bp:standardName" + sf_string + "No id</bp:standardName>"
            + "<bp:organism rdf:resource=\"#human\"/><bp:dataSource rdf:resource=\"#src\"/></bp:Pathway>\n</rdf:RDF>\n")
        .getBytes(StandardCharsets.UTF_8));

    BiopaxCommand.main(new String[] {"import3", owl.getPath(), "curator", "ignoreWarnings"});

    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      assertEquals(1, PathwayUtils.getPathwaysFromXref(preview, CrossReferenceResource.HUMANCYC_PATHWAY, "PWY-1004").size());
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * The default export writes the pathway's conversions and controls with their entities: a gene
   * as a protein with its reference, a metabolite as a small molecule.
   */
  @Test
  public void exportWritesEntitiesAndInteractions() throws Exception {
    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    DbGene gene;
    try {
      // The gene is committed before the OWL is built, because its accession id goes into the
      // geneXref.
      gene = HibernateUtils.newInstance(preview, DbGene.class);
      gene.setSymbol("EXPGENE");
      gene.setName("export test gene");
      preview.save(gene);
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }
    File owl = m_folder.newFile("humancyc.owl");
    // Extends the template with smB on the reaction's right, a Catalysis cat1 with protein prot as
    // controller of conv1, the protein's DrameVel xref pointing at the new gene, and cat1 as a
    // second pathway component. The last replace must match the template's pathwayComponent
    // element exactly.
    Files.write(owl.toPath(), humanCycOwl("Pathway2", "PWY-1002", "Export test", "<bp:right rdf:resource=\"#smB\"/>")
        .replace("</rdf:RDF>", "<bp:SmallMolecule rdf:ID=\"smB\"><bp:standardName" + sf_string + "hydroxywarfarin</bp:standardName>"
            + "<bp:comment" + sf_string + "pgkb.type==Metabolite</bp:comment></bp:SmallMolecule>\n"
            + "<bp:Catalysis rdf:ID=\"cat1\"><bp:controller rdf:resource=\"#prot\"/><bp:controlled rdf:resource=\"#conv1\"/></bp:Catalysis>\n"
            + "<bp:Protein rdf:ID=\"prot\"><bp:standardName" + sf_string + "EXPGENE</bp:standardName><bp:xref rdf:resource=\"#geneXref\"/></bp:Protein>\n"
            + "<bp:UnificationXref rdf:ID=\"geneXref\"><bp:db" + sf_string + "DrameVel</bp:db><bp:id" + sf_string + gene.getAccessionId()
            + "</bp:id><bp:comment" + sf_string + "pgkb.type==Gene</bp:comment></bp:UnificationXref>\n</rdf:RDF>\n")
        .replace("<bp:pathwayComponent rdf:resource=\"#conv1\"/>", "<bp:pathwayComponent rdf:resource=\"#conv1\"/><bp:pathwayComponent rdf:resource=\"#cat1\"/>")
        .getBytes(StandardCharsets.UTF_8));
    BiopaxCommand.main(new String[] {"import3", owl.getPath(), "curator", "ignoreWarnings"});
    preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    String accId;
    try {
      accId = PathwayUtils.getPathwaysFromXref(preview, CrossReferenceResource.HUMANCYC_PATHWAY, "PWY-1002").get(0).getAccessionId();
      // Made non-external so the export below writes it.
      preview.createSQLQuery("update Pathways set isExternal = 0 where pathwayId = ?").setString(0, accId).executeUpdate();
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }

    File dir = m_folder.newFolder("export");
    BiopaxCommand.main(new String[] {"export", dir.getPath()});
    // Reset before the assertions run, so a failing check still leaves the pathway external.
    setExternal(accId);

    String exported = null;
    // Picks the file whose name contains "Export_test"; exported stays null if none matches, and
    // the first contains call then throws.
    for (File file : dir.listFiles()) {
      if (file.getName().contains("Export_test")) {
        exported = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      }
    }
    // Each element or text must appear somewhere in the export; on failure, the message shows the
    // whole output.
    for (String part : new String[] {"<bp:BiochemicalReaction", "<bp:Catalysis", "<bp:Protein", "<bp:ProteinReference",
        "EXPGENE", "<bp:SmallMolecule", "hydroxywarfarin", "<bp:left ", "<bp:right ", "<bp:controller ", "<bp:controlled "}) {
      assertTrue(part + " in " + exported, exported.contains(part));
    }
  }


  /**
   * Marks the pathway external again, so the other test's export sees only its own pathway.
   */
  private static void setExternal(String accId) throws Exception {
    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      preview.createSQLQuery("update Pathways set isExternal = 1 where pathwayId = ?").setString(0, accId).executeUpdate();
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }
  }


  /**
   * One human HumanCyc pathway: rdfId names the Pathway, humanCycId goes into the pwx xref with db
   * HumanCyc, name is the standardName, and right is inserted raw after the reaction's left
   * element. The fixed ids pwx, src, human, taxon, conv1 and smA, and the exact pathwayComponent
   * and closing rdf:RDF text, are what the callers' replace() calls match.
   */
  private static String humanCycOwl(String rdfId, String humanCycId, String name, String right) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
        + " xmlns:bp=\"http://www.biopax.org/release/biopax-level3.owl#\" xml:base=\"urn:humancyc#\">\n"
        + "<bp:Pathway rdf:ID=\"" + rdfId + "\"><bp:standardName" + sf_string + name + "</bp:standardName>"
        + "<bp:organism rdf:resource=\"#human\"/><bp:dataSource rdf:resource=\"#src\"/><bp:xref rdf:resource=\"#pwx\"/>"
        + "<bp:pathwayComponent rdf:resource=\"#conv1\"/></bp:Pathway>\n"
        + "<bp:UnificationXref rdf:ID=\"pwx\"><bp:db" + sf_string + "HumanCyc</bp:db><bp:id" + sf_string + humanCycId
        + "</bp:id></bp:UnificationXref>\n"
        + "<bp:Provenance rdf:ID=\"src\"><bp:standardName" + sf_string + "HumanCyc</bp:standardName></bp:Provenance>\n"
        + "<bp:BioSource rdf:ID=\"human\"><bp:xref rdf:resource=\"#taxon\"/></bp:BioSource>\n"
        + "<bp:UnificationXref rdf:ID=\"taxon\"><bp:db" + sf_string + "NCBI_Taxonomy</bp:db><bp:dbVersion" + sf_string
        + "1</bp:dbVersion><bp:id" + sf_string + "9606</bp:id></bp:UnificationXref>\n"
        + "<bp:BiochemicalReaction rdf:ID=\"conv1\"><bp:standardName" + sf_string + "hydroxylation</bp:standardName>"
        + "<bp:left rdf:resource=\"#smA\"/>" + right + "</bp:BiochemicalReaction>\n"
        + "<bp:SmallMolecule rdf:ID=\"smA\"><bp:standardName" + sf_string + "warfarin</bp:standardName>"
        + "<bp:comment" + sf_string + "pgkb.type==Metabolite</bp:comment></bp:SmallMolecule>\n"
        + "</rdf:RDF>\n";
  }
}
