package org.dramevel.xml.biopax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.api.pathway.Pathway;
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
  private static final String sf_string = " rdf:datatype=\"http://www.w3.org/2001/XMLSchema#string\">";
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  /**
   * The importer's fixed project 2 with its principal investigator, the processing user and an
   * (empty) main index for the name lookups.
   */
  @BeforeClass
  public static void prepare() throws Exception {
    TestDatabase.start();
    Connection conn = DriverManager.getConnection(DatabaseServer.URL, "SA", "");
    try {
      Statement stmt = conn.createStatement();
      stmt.executeUpdate("merge into pgkbcomm.users u using (values(cast('curator' as varchar(20))), ('dramevel')) v(id) on u.userId = v.id "
          + "when not matched then insert (userId, displayName, email, userStatus) values (v.id, v.id, v.id || '@localhost', 1)");
      stmt.executeUpdate("merge into pgkbcomm.projects p using (values(2)) v(id) on p.projectId = v.id when not matched then "
          + "insert (projectId, version, projectName, nickname, piUserId, isActive, isConsortium, isDefunct, isNhlbiMember, "
          + "isPgrnAffiliate, isPgrnAlumni, isNetworkMember) values (2, 0, 'Pathways', 'Pathways', 'curator', 1, 0, 0, 0, 0, 0, 0)");
      for (String schema : new String[] {"preview", "live"}) {
        stmt.executeUpdate("merge into " + schema + ".userPrivAssociations a using (values(cast('curator' as varchar(20)), 110)) v(u, p) "
            + "on a.userId = v.u and a.userPrivilegeId = v.p when not matched then insert values (v.u, v.p)");
      }
    } finally {
      conn.close();
    }
    File index = LuceneUtils.getDefaultIndexDirectory();
    if (!IndexReader.indexExists(FSDirectory.open(index))) {
      LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
    }
  }

  @Test
  public void importsHumanPathwayIntoPreviewAndLiveAndExportsItOnceCurated() throws Exception {
    File owl = m_folder.newFile("nci.owl");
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

    BiopaxCommand.main(new String[] {"import3", owl.getPath(), "curator", "ignoreWarnings"});

    String name = "Test Pathway - (Pathway Interaction Database NCI-Nature Curated)";
    String accId = null;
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
    BiopaxCommand.main(new String[] {"export", dir.getPath()});
    assertEquals(0, dir.list().length);
    Session preview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      preview.createSQLQuery("update Pathways set isExternal = 0 where pathwayId = ?").setString(0, accId).executeUpdate();
      HibernateUtils.commit(preview);
    } finally {
      HibernateUtils.close(preview);
    }
    BiopaxCommand.main(new String[] {"export", dir.getPath()});
    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).contains(name));
  }
}
