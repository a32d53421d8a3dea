/*
 * Runs LiteratureCommand.main with reannotate and an article's resource id, then checks that the
 * stored title and abstract were split into sentences with the gene symbol marked up. The test
 * stores a gene and an article in one session and commits. It then adds the gene to the default
 * search index so the command's name lookup can find it. The stored sentences are read back in a
 * new session after the command has run.
 */
package org.dramevel.dictionary.lit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import com.google.common.collect.Lists;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.dramevel.db.DbGene;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.TestDatabase;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.lit.CurationState;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.lit.LiteratureType;
import org.dramevel.model.lit.Sentence;
import org.dramevel.search.PgkbIndexer;
import org.dramevel.util.LuceneUtils;
import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Re-annotation of stored literature run through the literature command's start, with a gene the
 * test stores and adds to the main search index.
 */
public class LiteratureCommandStartTest {

  /**
   * One database start serves the whole class.
   */
  @BeforeClass
  public static void startDatabase() throws Exception {
    TestDatabase.start();
  }


  /**
   * The stored title and abstract are split into sentences again and the gene's symbol is marked
   * up with its accession id.
   */
  @Test
  public void reannotateMarksUpStoredArticle() throws Exception {
    // the index outlives the test database, so the symbol is new on each run
    String symbol = "LITG" + Long.toString(System.currentTimeMillis(), 36).toUpperCase();
    Session session = HibernateUtils.getSession();
    String accId;
    long litId;
    try {
      DbGene gene = HibernateUtils.newInstance(session, DbGene.class);
      gene.setSymbol(symbol);
      gene.setName("literature test gene");
      session.save(gene);
      accId = gene.getAccessionId();
      Literature lit = new Literature();
      lit.setType(LiteratureType.ARTICLE);
      // This resource id is what the command is given later to find the article.
      lit.setResourceId("990001");
      lit.setTitle(symbol + " variants in a cohort");
      lit.setAbstract("We genotyped " + symbol + ". Two alleles were found.");
      lit.setCurationState(CurationState.NOT_CURATED);
      lit.setLastUpdated(new Date());
      lit.setLastUpdatedPubMed(new Date());
      session.save(lit);
      // Committing before indexing and before main runs lets the command's own sessions see the
      // gene and the article.
      HibernateUtils.commit(session);
      litId = lit.getId();
      File index = LuceneUtils.getDefaultIndexDirectory();
      if (!IndexReader.indexExists(FSDirectory.open(index))) {
        LuceneUtils.createIndexWriter(index, null, IndexWriterConfig.OpenMode.CREATE, 16).close();
      }
      new PgkbIndexer().update(Lists.<AccessionIdentifier>newArrayList(Collections.singletonList(gene)));
    } finally {
      HibernateUtils.close(session);
    }

    // reannotate takes the resource id set above.
    LiteratureCommand.main(new String[] {"reannotate", "990001"});

    session = HibernateUtils.getSession();
    try {
      Literature lit = (Literature)session.get(Literature.class, litId);
      // The markup wraps the symbol in acc tags that carry the gene's accession id.
      String markup = "[[acc id=\"" + accId + "\"]]" + symbol + "[[/acc]]";
      // The title sentence comes first, then the abstract's two sentences, split at the first
      // period.
      assertEquals(Lists.newArrayList(markup + " variants in a cohort", "We genotyped " + markup + ".",
          "Two alleles were found."), texts(lit));
    } finally {
      HibernateUtils.close(session);
    }
  }


  /**
   * Returns the sentence texts in the order the article gives them.
   */
  private static java.util.List<String> texts(Literature lit) {
    java.util.List<String> texts = Lists.newArrayList();
    for (Sentence sentence : lit.getSentences()) {
      texts.add(sentence.getText());
    }
    return texts;
  }
}
