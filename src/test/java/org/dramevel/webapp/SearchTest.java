/*
 * Stores a test gene and a disease in the test database, builds the main Lucene index from them,
 * then runs the dbSearch and browse actions through WebTestSupport.Call. Each test checks the
 * result code and where the request was sent. An exact hit on a symbol or name ends in a redirect
 * to that object's page. A browse key forwards to the browse JSP with the gene among the results.
 * Every test depends on the index that buildIndex writes after both objects are committed.
 */
package org.dramevel.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.dramevel.Global;
import org.dramevel.db.DbDisease;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.search.IndexCommand;
import org.dramevel.webapp.webwork.search.BrowseAction;
import org.dramevel.webapp.webwork.search.DbSearchAction;

/**
 * Search and browse through the real XWork configuration, on the main index built from the
 * test database by the indexing command.
 */
public class SearchTest {

  /**
   * Accession of the disease stored for the name search; the name test expects a redirect to
   * "/disease/" followed by this id.
   */
  private static final String DISEASE_ID = "PA900031";

  @BeforeClass
  public static void buildIndex() throws Exception {
    TestData.storeGene();
    Session session = WebTestSupport.session();
    try {
      // The disease is looked up first, so a rerun on the same database does not save it a second
      // time.
      if (session.get(DbDisease.class, DISEASE_ID) == null) {
        DbDisease disease = new DbDisease();
        disease.setAccessionId(DISEASE_ID);
        disease.setName("Psoriasis");
        session.save(disease);
        HibernateUtils.commit(session);
      }
    } finally {
      HibernateUtils.close(session);
    }
    // The index is built last, after the gene and the disease have been committed, so that both
    // are in it.
    IndexCommand.main(new String[] {"main", new File(Global.getProperty("lucene.index.dir")).getPath(), "new"});
  }

  @Test
  public void exactHitRedirectsToTheObjectPage() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("query", TestData.GENE_SYMBOL);
    assertEquals("redirect", call.run("", "dbSearch"));
    assertEquals("/gene/" + TestData.GENE_ID, ((DbSearchAction)call.action()).getRedirect());
    // The action's own redirect value and the redirect the call recorded must both name the gene
    // page.
    assertEquals("/gene/" + TestData.GENE_ID, call.m_redirectedTo);
  }

  @Test
  public void queryEndingInExclamationMarkFindsTheGene() throws Exception {
    // With a trailing "!", the symbol still ends in the same redirect.
    WebTestSupport.Call call = new WebTestSupport.Call().param("query", TestData.GENE_SYMBOL + "!");
    assertEquals("redirect", call.run("", "dbSearch"));
    assertEquals("/gene/" + TestData.GENE_ID, call.m_redirectedTo);
  }

  @Test
  public void nameBeginningLikeAnIdIsFound() throws Exception {
    // The name is queried in lower case although it was stored as "Psoriasis", and it still leads
    // to the disease page.
    WebTestSupport.Call call = new WebTestSupport.Call().param("query", "psoriasis");
    assertEquals("redirect", call.run("", "dbSearch"));
    assertEquals("/disease/" + DISEASE_ID, call.m_redirectedTo);
  }

  @Test
  public void browseListsTheGenes() throws Exception {
    WebTestSupport.Call call = new WebTestSupport.Call().param("browseKey", "genes");
    assertEquals("success", call.run("", "browse"));
    assertEquals("/search/browse.jsp", call.m_forwardedTo);
    // Checks only that the gene id appears in the string form of the selected results.
    assertTrue(((BrowseAction)call.action()).getSelectedResults().toString().contains(TestData.GENE_ID));
  }
}
