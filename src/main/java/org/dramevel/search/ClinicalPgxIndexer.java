/*
 * Builds a Lucene search index from database records. index opens a writer that either creates a
 * new index or appends to an existing one, then runs three passes in turn. The passes cover
 * dosing-guideline and drug-label data annotations, clinical annotations whose level-of-evidence
 * term starts with "1", and all genetic tests. The writer is then optimized, committed and closed.
 * Each pass uses its own IndexerContext, which holds a PREVIEW database session and a document
 * factory. A pass fetches matching ids first, loads each entity by id, turns it into a document
 * and closes its context at the end. Progress text goes to the optional writer only in verbose
 * mode.
 */
package org.dramevel.search;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.hibernate.Session;
import org.dramevel.api.GeneticTest;
import org.dramevel.api.annotation.ClinicalAnnotation;
import org.dramevel.api.annotation.DataAnnotation;
import org.dramevel.api.annotation.DataAnnotationType;
import org.dramevel.db.DbGeneticTest;
import org.dramevel.db.annotation.DbClinicalAnnotation;
import org.dramevel.db.annotation.DbDataAnnotation;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.LuceneUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClinicalPgxIndexer {
  private static final Logger sf_logger = LoggerFactory.getLogger(ClinicalPgxIndexer.class);
  /**
   * Optional progress sink; messages are printed only when it is non-null and verbose mode is on.
   */
  private PrintWriter m_outputWriter;
  private boolean m_verbose;

  /**
   * Create the search index for Clinical Pharmacogenomics in a Lucene index
   *
   * @param indexDir the {@link File} containing the index to reindex or add to
   * @param newIndex indicates whether to create a new index or add to the existing one
   * @throws PgkbException
   */
  public void index(File indexDir, boolean newIndex) throws PgkbException {
    try {

      // The writer is created outside the inner try, so the finally block only closes a writer
      // that exists; if creation fails, the outer catch wraps the error.
      IndexWriter indexWriter = createIndexWriter(indexDir, newIndex);
      try {
        // Each pass catches and logs its own errors, so a failure in one pass still lets the later
        // passes run and the index still be committed.
        indexDataAnnotations(indexWriter);
        indexClinicalAnnotations(indexWriter);
        indexGeneticTests(indexWriter);

        if (m_verbose && m_outputWriter != null) {
          m_outputWriter.print("Done: ");
          // maxDoc also counts documents already present when an existing index is opened in
          // append mode.
          m_outputWriter.print(indexWriter.maxDoc());
          m_outputWriter.println(" objects in index.");
          m_outputWriter.flush();
        }
      } finally {
        closeIndexWriter(indexWriter);
      }

    } catch (Exception ex) {
      // Reaches here for writer creation failures or failures while optimizing, committing or
      // closing; pass errors are logged inside each pass instead.
      throw new PgkbException("Error indexing clinical data", ex);
    }
  }

  public void indexDataAnnotations(IndexWriter indexWriter) {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("\tindexing DataAnnotations...");
    }
    IndexerContext i = null;

    try {
      i = new IndexerContext();
      // Selects only ids and then loads each entity separately; the two positional parameters fill
      // the two placeholders, and only rows marked valid are kept.
      List rez = i.getSession()
          .createQuery("select da.id from DbDataAnnotation da where da.type in (?,?) and da.valid=true")
          .setParameter(0, DataAnnotationType.DOSING_GUIDELINE)
          .setParameter(1, DataAnnotationType.DRUG_LABEL).list();
      for (Object result : rez) {
        Long annId = (Long) result;
        DataAnnotation dataAnn = (DataAnnotation) i.getSession().get(DbDataAnnotation.class, annId);

        indexWriter.addDocument(i.getDocFactory().create(dataAnn));
      }
    } catch (Exception ex) {
      // A failure stops this pass part way, but documents already added stay in the writer and are
      // committed later.
      sf_logger.error("Error indexing data annotations", ex);
    } finally {
      if (i != null) {
        i.close();
      }
    }
  }

  public void indexClinicalAnnotations(IndexWriter indexWriter) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("\tindexing ClinicalAnnotations...");
    }
    IndexerContext i = null;

    try {
      i = new IndexerContext();
      List rez = i.getSession()
          .createQuery("select ca.id from DbClinicalAnnotation ca where ca.levelOfEvidence.term like '1%'").list();

      for (Object result : rez) {
        Long id = (Long) result;
        ClinicalAnnotation clinAnn = (ClinicalAnnotation) i.getSession().get(DbClinicalAnnotation.class, id);

        indexWriter.addDocument(i.getDocFactory().create(clinAnn));
      }
    } catch (Exception ex) {
      sf_logger.error("Error indexing clinical annotations", ex);
    } finally {
      if (i != null) {
        i.close();
      }
    }
  }

  public void indexGeneticTests(IndexWriter indexWriter) throws PgkbException {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("\tindexing GeneticTests...");
    }
    IndexerContext i = null;

    try {
      i = new IndexerContext();
      // No filter here: every genetic test row gets a document.
      List rez = i.getSession().createQuery("select gt.id from DbGeneticTest gt").list();

      for (Object result : rez) {
        Long id = (Long) result;
        GeneticTest test = (GeneticTest) i.getSession().get(DbGeneticTest.class, id);

        indexWriter.addDocument(i.getDocFactory().create(test));
      }
    } catch (Exception ex) {
      sf_logger.error("Error indexing genetic tests", ex);
    } finally {
      if (i != null) {
        i.close();
      }
    }
  }

  private IndexWriter createIndexWriter(File indexDir, boolean newIndex) throws IOException {
    return LuceneUtils.createIndexWriter(indexDir,
        new SnowballAnalyzer("English", StopAnalyzer.ENGLISH_STOP_WORDS_SET),
        newIndex ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.APPEND, 256);
  }

  private void closeIndexWriter(IndexWriter indexWriter) throws IOException {
    // The public path always optimizes before committing.
    closeIndexWriter(indexWriter, true);
  }

  private void closeIndexWriter(IndexWriter indexWriter, boolean optimize) throws IOException {
    try {
    if (optimize) {
      if (m_verbose && m_outputWriter != null) {
        m_outputWriter.println("Optimizing index...");
        m_outputWriter.flush();
      }

      // Merges the index segments before the commit; for a large index this step can dominate the
      // run time.
      indexWriter.optimize();
    }

    if (m_verbose && m_outputWriter != null) {
      m_outputWriter.println("Committing...");
      m_outputWriter.flush();
    }

    indexWriter.commit();

    if (m_verbose && m_outputWriter != null) {
      m_outputWriter.println("Done...");
      m_outputWriter.flush();
    }

    } finally {
      // Runs even if optimize or commit throws, so the writer is always released.
      indexWriter.close();
    }
  }

  public boolean getVerboseMode() {
    return m_verbose;
  }

  public void setVerboseMode(boolean verbose) {
    m_verbose = verbose;
  }

  public void setWriter(PrintWriter writer) {
    m_outputWriter = writer;
  }

  /**
   * Bundles one session and one document factory for a single indexing pass; callers must call
   * close once the pass finishes.
   */
  private class IndexerContext {
    private Session m_session = null;
    private PgkbDocumentFactory m_docFactory = null;

    public IndexerContext() throws PgkbException {
      try {
        m_session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
        m_docFactory = new PgkbDocumentFactory();
      } catch (Exception ex) {
        // If building the document factory fails, the session that was already opened is closed
        // before the error is rethrown.
        if (m_session != null) {
          HibernateUtils.close(m_session);
        }
        throw new PgkbException("Error creating indexer context", ex);
      }
    }

    public Session getSession() {
      return m_session;
    }

    public PgkbDocumentFactory getDocFactory() {
      return m_docFactory;
    }

    public void close() {
      HibernateUtils.close(m_session);
      if (m_docFactory != null) {
        // The null check covers a context whose factory was never assigned; the session is closed
        // first regardless.
        m_docFactory.shutdown();
      }
    }
  }
}
