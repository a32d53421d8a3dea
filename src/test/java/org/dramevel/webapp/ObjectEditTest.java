/*
 * Runs the object-editing AJAX actions and new-object creation through the XWork configuration, as
 * a stored curator who also holds developer privilege. prepare stores the test gene and the
 * curator and makes sure the main and dictionary Lucene indexes exist. Each test posts its edit
 * with curatorCall and then checks the HTTP status, the JSON in m_out, and the rows read back
 * through a Hibernate session, sometimes on the live schema. The last two tests check that a
 * curator without developer privilege is refused and that a request on the live schema is sent to
 * preview.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ResourceBundle;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.api.AlternateName;
import org.dramevel.api.DataSource;
import org.dramevel.api.Gene;
import org.dramevel.api.annotation.LinkAnnotation;
import org.dramevel.api.annotation.LinkAnnotationType;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbDisease;
import org.dramevel.db.DbGene;
import org.dramevel.db.DbVariantName;
import org.dramevel.db.DbVariantResourceLinks;
import org.dramevel.db.annotation.DbLinkAnnotation;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.db.user.DbUserRole;
import org.dramevel.hibernate.DatabaseServer;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.LuceneUtils;
import org.dramevel.util.PropertiesEvaluator;
import org.dramevel.xwork.HibernateAware;

/**
 * Editing the details of an object (AJAX answers in JSON) and making a new object, through the
 * real XWork configuration; then the rules they rest on: developer privilege and the preview schema.
 */
public class ObjectEditTest {
  /**
   * User id that is both stored in the users table and placed in the session by curatorCall; it
   * must fit varchar(20), the type used in the SQL below.
   */
  static final String CURATOR_ID = "curator";

  /**
   * The test gene, the curator that makes new objects (a stored user, as the commands record it)
   * and the (empty) main and dictionary indexes that a new object is looked up in and added to.
   */
  @BeforeClass
  public static void prepare() throws Exception {
    TestData.storeGene();
    storeCurator();
    // The two index folders are the default main index and the dictionary.index.dir of the
    // DrameVel properties.
    for (File index : new File[] {LuceneUtils.getDefaultIndexDirectory(), new File(new PropertiesEvaluator(ResourceBundle.getBundle("DrameVel")).getProperty("dictionary.index.dir"))}) {
      // Creates an index only where none exists, so an index left by an earlier run or class is
      // kept.
      if (!IndexReader.indexExists(FSDirectory.open(index))) {
        // Opening a writer in CREATE mode writes a new index, and closing it at once leaves that
        // index empty.
        LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
      }
    }
  }

  /**
   * Stores the curator (a developer too, as the editing actions ask) with a submitting role in
   * project 2, the project uploaded pathways go to, and the user "dramevel" that processes
   * submissions.
   */
  static synchronized void storeCurator() throws Exception {
    // Every insert below is a merge that adds a row only when it is missing, and the role is added
    // only when the user has none. Together with synchronized, this lets several classes call it
    // more than once without duplicating rows.
    WebTestSupport.start();
    // Plain JDBC as SA with an empty password, writing rows that the mapped classes then read.
    Connection conn = DriverManager.getConnection(DatabaseServer.URL, "SA", "");
    try {
      Statement stmt = conn.createStatement();
      // Inserts the curator and the user "dramevel" when missing, each with the id as display
      // name, id@localhost as email and status 1.
      stmt.executeUpdate("merge into pgkbcomm.users u using (values(cast('" + CURATOR_ID + "' as varchar(20))), ('dramevel')) v(id) "
          + "on u.userId = v.id when not matched then insert (userId, displayName, email, userStatus) values (v.id, v.id, v.id || '@localhost', 1)");
      // Project 2 with the curator as its PI and every flag after isActive set to 0.
      stmt.executeUpdate("merge into pgkbcomm.projects p using (values(2)) v(id) on p.projectId = v.id when not matched then "
          + "insert (projectId, version, projectName, nickname, piUserId, isActive, isConsortium, isDefunct, isNhlbiMember, "
          + "isPgrnAffiliate, isPgrnAlumni, isNetworkMember) values (2, 0, 'Pathways', 'Pathways', '" + CURATOR_ID + "', 1, 0, 0, 0, 0, 0, 0)");
      // Both privileges are written into the preview and the live schemas, so the user holds them
      // whichever schema a request runs on.
      for (String schema : new String[] {"preview", "live"}) {
        for (UserPrivilege privilege : new UserPrivilege[] {UserPrivilege.DRAMEVEL_CURATOR, UserPrivilege.DRAMEVEL_DEV}) {
          stmt.executeUpdate("merge into " + schema + ".userPrivAssociations a using (values(cast('" + CURATOR_ID + "' as varchar(20)), "
              + privilege.getId() + ")) v(u, p) on a.userId = v.u and a.userPrivilegeId = v.p when not matched then insert values (v.u, v.p)");
        }
      }
    } finally {
      conn.close();
    }
    Session session = WebTestSupport.session();
    try {
      DbUser curator = (DbUser)session.get(DbUser.class, CURATOR_ID);
      // The role is added only when the user has no roles, which keeps reruns from adding a second
      // role.
      if (curator.getRoles() == null || curator.getRoles().isEmpty()) {
        DbUserRole role = HibernateUtils.newInstance(session, DbUserRole.class);
        // A role in project 2 with the SUBMIT privilege, saved by the commit.
        role.setProject((Project)session.get(DbProject.class, 2L));
        role.addProjectPrivilege(ProjectPrivilege.SUBMIT);
        curator.addRole(role);
        HibernateUtils.commit(session);
      }
    } finally {
      HibernateUtils.close(session);
    }
  }

  private static WebTestSupport.Call curatorCall() {
    WebTestSupport.Call call = new WebTestSupport.Call();
    // Every editing call is a POST from a session user holding both the curator and developer
    // privileges.
    call.m_session.put("pgkbUser", WebTestSupport.user(CURATOR_ID, UserPrivilege.DRAMEVEL_CURATOR, UserPrivilege.DRAMEVEL_DEV));
    call.m_method = "POST";
    return call;
  }

  @Test
  public void alternateNameIsAddedOnce() throws Exception {
    WebTestSupport.Call call = curatorCall().param("objId", TestData.GENE_ID).param("altName", "TSTG1-alias")
        .param("nameType", "synonym").param("source", "DrameVel");
    // A successful edit answers ajaxResult with HTTP 200 and JSON giving the new name's id, name
    // and type.
    assertEquals("ajaxResult", call.run("/annotation", "ajaxEditEditAltName"));
    assertEquals(200, call.m_status);
    JSONObject json = new JSONObject(call.m_out.toString());
    assertEquals("TSTG1-alias", json.getString("altNameName"));
    assertEquals("synonym", json.getString("altNameType"));

    Session session = WebTestSupport.session();
    try {
      Gene gene = (Gene)session.get(DbGene.class, TestData.GENE_ID);
      boolean found = false;
      for (AlternateName name : gene.getAlternateNames()) {
        // The name counts as added only if the gene holds a valid alternate name with the id
        // returned in the JSON.
        found |= name.getId() == json.getLong("altNameId") && name.isValid();
      }
      assertTrue(found);
    } finally {
      HibernateUtils.close(session);
    }

    // the same name again (in another case) is refused
    WebTestSupport.Call again = curatorCall().param("objId", TestData.GENE_ID).param("altName", "tstg1-ALIAS")
        .param("nameType", "synonym").param("source", "DrameVel");
    // The same name in another case is refused with HTTP 500 and errMsg "Name Already Exists", so
    // the duplicate check ignores case.
    assertEquals("ajaxResult", again.run("/annotation", "ajaxEditEditAltName"));
    assertEquals(500, again.m_status);
    assertEquals("Name Already Exists", new JSONObject(again.m_out.toString()).getString("errMsg"));
  }

  @Test
  public void crossReferenceIsAdded() throws Exception {
    WebTestSupport.Call call = curatorCall().param("objCls", "Gene").param("objId", TestData.GENE_ID)
        .param("resource", "entrezGene").param("resourceId", "990001");
    assertEquals("ajaxResult", call.run("/annotation", "ajaxAddEditCrossReference"));
    assertEquals(200, call.m_status);
    JSONObject json = new JSONObject(call.m_out.toString());
    assertEquals("990001", json.getString("xrefDisplayName"));

    Session session = WebTestSupport.session();
    try {
      Gene gene = (Gene)session.get(DbGene.class, TestData.GENE_ID);
      boolean found = false;
      for (CrossReference xref : gene.getCrossReferences()) {
        found |= xref.getResource() == CrossReferenceResource.ENTREZ_GENE && "990001".equals(xref.getResourceId());
      }
      assertTrue(found);
    } finally {
      HibernateUtils.close(session);
    }
  }

  @Test
  public void variantNameIsRemovedOnlyFromItsVariant() throws Exception {
    DbVariantResourceLinks edited;
    DbVariantResourceLinks other;
    DbVariantName name;
    Session session = WebTestSupport.session();
    try {
      // Two variants, plus a name that belongs to the second one through rsid rs900012, are
      // committed before any request.
      edited = HibernateUtils.newInstance(session, DbVariantResourceLinks.class);
      edited.setDbSnpId("rs900011");
      session.save(edited);
      other = HibernateUtils.newInstance(session, DbVariantResourceLinks.class);
      other.setDbSnpId("rs900012");
      session.save(other);
      name = HibernateUtils.newInstance(session, DbVariantName.class);
      name.setSource(DataSource.DRAMEVEL);
      name.setName("other variant's name");
      name.setRsid("rs900012");
      session.save(name);
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    // the edited variant can't remove a name of another variant; its own variant can
    for (DbVariantResourceLinks variant : new DbVariantResourceLinks[] {edited, other}) {
      // objId is the variant being edited, and variantNameId is the name it tries to remove.
      WebTestSupport.Call call = curatorCall().param("objCls", "VariantResourceLinks").param("objId", Long.toString(variant.getId()))
          .param("variantNameId", Long.toString(name.getId()));
      assertEquals("ajaxResult", call.run("/annotation", "ajaxRemoveEditVariantName"));
      // The edited variant comes first: it gets 500 and the name survives. The owning variant then
      // gets 200 and the name is gone. In the reverse order the first check would find no name
      // left to keep.
      assertEquals(variant == edited ? 500 : 200, call.m_status);
      session = WebTestSupport.session();
      try {
        assertEquals(variant == edited, session.get(DbVariantName.class, name.getId()) != null);
      } finally {
        HibernateUtils.close(session);
      }
    }
  }

  @Test
  public void linkAnnotationChangeIsApprovedToLive() throws Exception {
    long linkId;
    Session session = WebTestSupport.session();
    try {
      // A DRUG_TARGET link from the gene to itself, with source HGNC, made by the curator and
      // committed so the request can load it.
      DbLinkAnnotation link = HibernateUtils.newInstance(session, DbLinkAnnotation.class);
      link.setType(LinkAnnotationType.DRUG_TARGET);
      link.addSource(DataSource.HGNC);
      link.setObject1((AccessionIdentifier)session.get(DbAccessionIdentifier.class, TestData.GENE_ID));
      link.setObject2(link.getObject1());
      link.setUserId(CURATOR_ID);
      session.save(link);
      HibernateUtils.commit(session);
      linkId = link.getId();
    } finally {
      HibernateUtils.close(session);
    }
    // a link from another source is marked invalid, and approved to LIVE so
    WebTestSupport.Call call = curatorCall().param("annotationId", Long.toString(linkId)).param("approve", "true");
    // approve=true makes the removal reach the live schema, which is read back below through a
    // live session.
    assertEquals("ajaxResult", call.run("/annotation", "ajaxRemoveEditLinkAnnotation"));
    assertEquals(200, call.m_status);
    Session live = HibernateUtils.getLiveSession();
    try {
      assertFalse(((LinkAnnotation)live.get(DbLinkAnnotation.class, linkId)).isValid());
    } finally {
      HibernateUtils.close(live);
    }
  }

  @Test
  public void newDiseaseIsCreatedAndApproved() throws Exception {
    // objId "other" together with fillIn means a new disease named by fillIn; the stored name is
    // capitalised, so "test colitis" becomes "Test colitis".
    WebTestSupport.Call call = curatorCall().param("type", "Disease").param("objId", "other").param("fillIn", "test colitis");
    assertEquals("success", call.run("/annotation", "newObject"));
    // The new object's accession id comes back as the objId request attribute.
    String accId = (String)call.m_requestAttributes.get("objId");
    assertNotNull(accId);
    assertEquals("/annotation/newObject.jsp", call.m_forwardedTo);
    // The disease has to be in both the PREVIEW and the LIVE schemas.
    for (HibernateUtils.Database db : new HibernateUtils.Database[] {HibernateUtils.Database.PREVIEW, HibernateUtils.Database.LIVE}) {
      Session session = HibernateUtils.getSession(db);
      try {
        assertEquals("Test colitis", ((DbDisease)session.get(DbDisease.class, accId)).getName());
      } finally {
        HibernateUtils.close(session);
      }
    }
    // and it can be found
    IndexReader reader = IndexReader.open(FSDirectory.open(LuceneUtils.getDefaultIndexDirectory()));
    try {
      // A document frequency of 1 means exactly one document in the main index carries the new
      // accession id.
      assertEquals(1, reader.docFreq(new Term("AccessionId", accId)));
    } finally {
      reader.close();
    }
  }

  @Test
  public void nameWithQuerySyntaxIsSearchedAndAdded() throws Exception {
    // Square brackets, which are Lucene query syntax, appear in both the searched name and the
    // added name, and a comma appears in the added one. Both calls still answer success.
    WebTestSupport.Call search = curatorCall().param("type", "Drug").param("name", "[18F]fluorodeoxyglucose");
    assertEquals("success", search.run("/annotation", "searchNewObject"));
    // the add form posts the searched name beside the new one
    WebTestSupport.Call add = curatorCall().param("type", "Disease").param("name", "hepatitis [non-A, non-B]")
        .param("objId", "other").param("fillIn", "test proctitis");
    assertEquals("success", add.run("/annotation", "newObject"));
  }

  @Test
  public void editingNeedsADeveloper() throws Exception {
    WebTestSupport.Call curator = new WebTestSupport.Call().param("objId", TestData.GENE_ID).param("altName", "x")
        .param("nameType", "synonym");
    curator.m_session.put("pgkbUser", WebTestSupport.user(CURATOR_ID, UserPrivilege.DRAMEVEL_CURATOR));
    assertEquals("ajaxResult", curator.run("/annotation", "ajaxEditEditAltName"));
    // A curator without developer privilege gets HTTP 401 from the AJAX edit.
    assertEquals(401, curator.m_status);

    WebTestSupport.Call page = new WebTestSupport.Call().param("type", "Disease");
    page.m_session.put("pgkbUser", WebTestSupport.user(CURATOR_ID, UserPrivilege.DRAMEVEL_CURATOR));
    // The page action refuses the same user with insufficientPrivileges.
    assertEquals("insufficientPrivileges", page.run("/annotation", "searchNewObject"));
  }

  @Test
  public void editingOnTheLiveSchemaIsSentToPreview() throws Exception {
    Session live = HibernateUtils.getLiveSession();
    try {
      WebTestSupport.Call call = curatorCall().param("objCls", "Gene").param("objId", TestData.GENE_ID)
          .param("resource", "entrezGene").param("resourceId", "990002");
      // With a live session in the request, the AJAX edit answers JSON whose redirect points to
      // the preview page, instead of forwarding there as page actions do.
      call.m_requestAttributes.put(HibernateAware.KEY_ATTRIB_SESSION, live);
      assertEquals("ajaxResult", call.run("/annotation", "ajaxAddEditCrossReference"));
      JSONObject json = new JSONObject(call.m_out.toString());
      assertEquals("/error/redirectToPreview.jsp", json.getString("redirect"));
    } finally {
      HibernateUtils.close(live);
    }
  }
}
