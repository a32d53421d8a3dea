/*
 * Runs the IndexCommand start against the test database and checks what lands in the Lucene
 * indexes. The main index is searched through LuceneObjectFinder and the drug dictionary through a
 * plain IndexSearcher. Tests that need data start TestDatabase, save an object in a PREVIEW
 * session and commit it before indexing.
 */
package org.dramevel.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.DbDrug;
import org.dramevel.db.pathway.DbPathway;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.ObjectType;
import org.dramevel.util.LuceneObjectFinder;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Building the main index through the indexer start and finding objects in it by name.
 */
public class IndexCommandTest {
  /**
   * Gives each test a fresh index folder that JUnit removes afterwards.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();


  @Test
  public void mainIndexFindsStoredPathwayByExactName() throws Exception {
    // The database must be running before HibernateUtils hands out a session.
    TestDatabase.start();
    Session session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    String accId;
    try {
      Pathway pathway = HibernateUtils.newInstance(session, DbPathway.class);
      pathway.setName("Warfarin Pathway, Pharmacodynamics");
      pathway.setExternal(false);
      session.save(pathway);
      HibernateUtils.commit(session);
      accId = pathway.getAccessionId();
    } finally {
      HibernateUtils.close(session);
    }
    File dir = m_folder.newFolder("index");

    // The arguments name the main index, the folder to build it in, and "new".
    IndexCommand.main(new String[] {"main", dir.getPath(), "new"});

    LuceneObjectFinder finder = new LuceneObjectFinder();
    finder.open(dir);
    try {
      // The query is all lower case while the stored name is mixed case, yet it still finds the
      // pathway's accession id.
      assertEquals(accId, finder.getIdentifier(ObjectType.PATHWAY, "warfarin pathway, pharmacodynamics", true).getAccessionId());
      // The same name asked for under DRUG finds nothing, so lookups are kept apart by object
      // type.
      assertNull(finder.getIdentifier(ObjectType.DRUG, "Warfarin Pathway, Pharmacodynamics", true));
    } finally {
      finder.close();
    }
  }


  /**
   * A folder that holds no index cannot be opened for searching.
   */
  @Test(expected = PgkbException.class)
  public void finderOfAFolderWithoutIndexFailsToOpen() throws Exception {
    new LuceneObjectFinder().open(m_folder.newFolder("empty"));
  }


  /**
   * Updating the drug dictionary replaces its entries instead of adding them a second time.
   */
  @Test
  public void dictionaryUpdateReplacesTheDrugEntries() throws Exception {
    TestDatabase.start();
    Session session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
    try {
      DbDrug drug = HibernateUtils.newInstance(session, DbDrug.class);
      drug.setName("dictionary update drug");
      session.save(drug);
      HibernateUtils.commit(session);
    } finally {
      HibernateUtils.close(session);
    }
    // Rebuilds the main index in the default index directory before the dictionary is indexed.
    IndexCommand.main(new String[] {"main", LuceneUtils.getDefaultIndexDirectory().getPath(), "new"});

    new DictionaryIndexer().index(ObjectType.DRUG, true);
    // The second run with true must replace the first run's entry; one hit below proves nothing
    // was added twice.
    new DictionaryIndexer().index(ObjectType.DRUG, true);

    IndexSearcher searcher = new IndexSearcher(DictionaryIndexer.getDictionaryIndex(), true);
    try {
      // A TermQuery on the whole name, spaces included, only matches if the name was stored as one
      // untokenized term.
      Query query = new TermQuery(new Term(DictionaryIndexer.FIELD_NAME, "dictionary update drug"));
      assertEquals(1, searcher.search(query, 10).totalHits);
    } finally {
      searcher.close();
    }
  }
}
