/*
 * Builds or refreshes a Lucene search index from database objects read through Hibernate. The
 * public entry points (index, indexPartial and the two update forms) open an index writer with an
 * English Snowball analyzer and stop words. They then call the per-type add, which picks a loading
 * strategy for each ObjectType and passes lists to the list add; that method finds a
 * PgkbDocumentFactory create method by reflection and calls the single-object add for each object.
 * Calls on one instance share the m_max limit, the progress output settings, the cached create
 * methods and the m_indexAllGpPositions flag, which stays true once part 4 has run.
 */
package org.dramevel.search;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.apache.commons.lang3.ClassUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.db.DbVariantResourceLinks;
import org.dramevel.exception.PgkbException;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.HibernateValidationException;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.ObjectType;
import org.dramevel.model.lit.Literature;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.user.User;
import org.dramevel.util.LuceneUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgkbIndexer {
  private static final Logger sf_logger = LoggerFactory.getLogger(PgkbIndexer.class);

  /**
   * Chunk size for the batched loading paths; each chunk gets its own Hibernate session and
   * document factory.
   */
  private static final int DEFAULT_BATCH_SIZE = 500;
  /**
   * Cache from a create argument class to its PgkbDocumentFactory method, filled lazily and kept
   * for the life of this instance.
   */
  private Map<Class, Method> m_createMethodMap = Maps.newHashMap();

  /**
   * Limit on objects loaded per type; -1 means no limit, and only the batched accession and
   * literature paths count against it.
   */
  private int m_max = -1;
  /**
   * When true, golden path positions include every variant resource link, not only those with a
   * matching variant location.
   */
  private boolean m_indexAllGpPositions;
  private PrintWriter m_outputWriter;
  private boolean m_verbose;


  public int getMax() {
    return m_max;
  }

  public void setMax(int max) {
    m_max = max;
  }

  public boolean getVerboseMode() {
    return m_verbose;
  }

  public void setVerboseMode(boolean verbose) {
    m_verbose = verbose;
  }

  /**
   * With a null writer all progress output is skipped.
   */
  public void setWriter(PrintWriter writer) {
    m_outputWriter = writer;
  }


  /**
   * Creates an index writer.  Remember to close it when you are done!
   * @param indexDir
   * @param newIndex
   * @return
   * @throws IOException
   */
  private IndexWriter createIndexWriter(File indexDir, boolean newIndex) throws IOException {
    Analyzer analyzer = new SnowballAnalyzer("English", StopAnalyzer.ENGLISH_STOP_WORDS_SET);
    // newIndex true opens in CREATE mode, which replaces any existing index; false appends to the
    // existing one.
    return LuceneUtils.createIndexWriter(indexDir, analyzer, (newIndex ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.APPEND), 256);
  }

  /**
   * Closes the index writer.
   * @param indexWriter
   * @throws IOException
   */
  private void closeIndexWriter(IndexWriter indexWriter) throws IOException {
    // Every caller of this overload optimizes before committing.
    closeIndexWriter(indexWriter, true);
  }

  /**
   * Closes the index writer.
   * @param indexWriter
   * @throws IOException
   */
  private void closeIndexWriter(IndexWriter indexWriter, boolean optimize) throws IOException {
    if (optimize) {
      if (m_verbose && m_outputWriter != null) {
          m_outputWriter.println("Optimizing index...");
          m_outputWriter.flush();
      }
      indexWriter.optimize();
    }

    if (m_verbose && m_outputWriter != null) {
      m_outputWriter.println("Committing...");
      m_outputWriter.flush();
    }
    // The commit makes the deletions and additions durable before the writer is closed.
    indexWriter.commit();
    if (m_verbose && m_outputWriter != null) {
      m_outputWriter.println("Done...");
      m_outputWriter.flush();
    }

    indexWriter.close();
  }


  /**
   * Updates existing index.
   * @param indexDir
   * @param type
   * @throws PgkbException
   * @throws IOException
   */
  public void update(File indexDir, ObjectType type) throws PgkbException, IOException {

    IndexWriter indexWriter = createIndexWriter(indexDir, false);
    try {
      // first, delete all documents of this type.
      indexWriter.deleteDocuments(new Term("type", type.getShortName().toLowerCase()));

      // The deletion above only matches documents whose type field holds the lowercased short
      // name; the re-added documents and the deletions are committed together when the writer is
      // closed.
      add(type, indexWriter);

      if (m_verbose && m_outputWriter != null) {
        m_outputWriter.print("Done: ");
        // maxDoc may still count the documents deleted above, since they are only merged away
        // during optimize.
        m_outputWriter.print(indexWriter.maxDoc());
        m_outputWriter.println(" objects in index.");
        m_outputWriter.flush();
      }
    } finally {
      closeIndexWriter(indexWriter);
    }
  }

  /**
   * Updates existing index.
   * @param accIds
   * @throws PgkbException
   */
  public void update(List<AccessionIdentifier> accIds) throws PgkbException {

    // Closes through LuceneUtils.closeQuietly rather than closeIndexWriter, so no optimize step
    // runs here.
    IndexWriter indexWriter = null;
    try {
      indexWriter = createIndexWriter(LuceneUtils.getDefaultIndexDirectory(), false);
      // first, delete the documents for these accession ids.
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Started deleting index doc");
      }
      for(AccessionIdentifier accId : accIds) {
        // Deletes by accession id, so a repeated identifier in the list deletes nothing more.
        indexWriter.deleteDocuments(new Term("AccessionId", accId.getAccessionId()));
      }
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Finished deleting index doc");
      }

      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Started adding index doc");
      }
      // With a null type, the list add works out the create method separately for each object; the
      // identifiers themselves are passed in.
      add(null, accIds, indexWriter);
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Finished adding index doc");
      }

      if (m_verbose && m_outputWriter != null) {
        m_outputWriter.print("Done: ");
        // Reports the size of the input list, not how many documents were actually written.
        m_outputWriter.print(accIds.size());
        m_outputWriter.println(" objects updated in index.");
        m_outputWriter.flush();
      }
    } catch (IOException ex) {
      // An IOException from opening the writer or deleting documents is wrapped as a
      // PgkbException.
      throw new PgkbException("I/O exception when creating writer", ex);

    } finally {
      LuceneUtils.closeQuietly(indexWriter);
    }
  }

  /**
   * A full run goes through accession types, then ontology terms and literature, then golden path
   * positions.
   */
  public void index(File indexDir, boolean newIndex) throws PgkbException, IOException {
    IndexWriter indexWriter = createIndexWriter(indexDir, newIndex);
    try {
      indexAccessionObjects(indexWriter);
      indexNonAccessionObjects(indexWriter);
      indexGpPositions(indexWriter);

      // done
      if (m_verbose && m_outputWriter != null) {
        m_outputWriter.print("Done: ");
        m_outputWriter.print(indexWriter.maxDoc());
        m_outputWriter.println(" objects in index.");
        m_outputWriter.flush();
      }

    } finally {
      closeIndexWriter(indexWriter);
    }
  }

  /**
   * Indexes accession objects.
   * @param indexWriter
   * @throws PgkbException
   */
  private void indexAccessionObjects(IndexWriter indexWriter) throws PgkbException {
    add(ObjectType.GENE, indexWriter);
    add(ObjectType.DRUG, indexWriter);
    add(ObjectType.DISEASE, indexWriter);
    add(ObjectType.PATHWAY, indexWriter);
    add(ObjectType.HAPLOTYPE, indexWriter);
  }

  /**
   * Indexes normal DB objects.
   * @param indexWriter
   * @throws PgkbException
   */
  private void indexNonAccessionObjects(IndexWriter indexWriter) throws PgkbException {
    add(ObjectType.ONTOLOGY_TERM, indexWriter);
    add(ObjectType.LITERATURE, indexWriter);
  }

  /**
   * Indexes GP positions.
   * @param indexWriter
   * @throws PgkbException
   */
  private void indexGpPositions(IndexWriter indexWriter) throws PgkbException {
    add(ObjectType.GOLDEN_PATH_POSITION, indexWriter);
  }

  /**
   * Indexes all variant resource links, even those without a matching DbVariantLocation.
   * @param indexWriter
   * @throws PgkbException
   */
  private void indexAllGpPosiitons(IndexWriter indexWriter) throws PgkbException {
    // The flag is never cleared, so later golden path runs on this instance also index every link.
    m_indexAllGpPositions = true;
    add(ObjectType.GOLDEN_PATH_POSITION, indexWriter);
  }

  /**
   * indexes partial.
   * @param indexDir
   * @param part
   * @throws PgkbException
   * @throws IOException
   */
  public void indexPartial(File indexDir, int part) throws PgkbException, IOException {

    // check if we're creating or updating an index
    boolean newIndex = !indexDir.exists();

    // A missing directory is created fresh; an existing one is appended to, so parts run one after
    // another build up a single index.
    IndexWriter indexWriter = createIndexWriter(indexDir, newIndex);
    if (m_verbose && m_outputWriter != null) {
      m_outputWriter.println("Starting partial index (part " + part + ")");
    }
    try {

      // Any part other than 1 to 4 adds nothing, but the index is still optimized and committed.
      switch (part) {
        case 1:
          indexAccessionObjects(indexWriter);
          break;

        case 2:
          indexNonAccessionObjects(indexWriter);
          break;

        case 3:
          indexGpPositions(indexWriter);
          break;

        case 4:
          indexAllGpPosiitons(indexWriter);
          break;
      }

      // done
      if (m_verbose && m_outputWriter != null) {
        m_outputWriter.print("Done: ");
        m_outputWriter.print(indexWriter.maxDoc());
        m_outputWriter.println(" objects in index.");
        m_outputWriter.flush();
      }

    } finally {
      closeIndexWriter(indexWriter);
    }
  }

  /**
   * Adds all instances of an object type to a Lucene index.
   * @param type the type of instances to add
   * @param indexWriter the writer to add the documents to
   * @throws PgkbException
   */
  private void add(ObjectType type, IndexWriter indexWriter) throws PgkbException {

    // Printed whenever a writer is set, even when verbose mode is off.
    if (m_outputWriter != null) {
      m_outputWriter.println("Indexing " + type + "...");
    }

    Session mainSession = null;
    try {
      mainSession = HibernateUtils.getSession();

      // Local copy that counts down per loaded object; m_max itself stays unchanged.
      int max = m_max;
      int batchSize = DEFAULT_BATCH_SIZE;
      // A positive limit also becomes the threshold for choosing the batched path.
      if (max > 0) {
        batchSize = max;
      }

      if (type.isAccessionObject()) {
        // handle accession objects
        List rez = mainSession.createQuery("from DbAccessionIdentifier accId where accId.objectType=? order by accId.accessionId").setParameter(0, type).list();

        // For example, with m_max 100 and 300 gene ids the batched path runs and stops after 100;
        // with 50 ids the else branch loads all 50 through the subclass query.
        if (rez.size() >= batchSize) {
          Session session = null;
          Class typeClass = type.getImplementingClass();
          // size starts at 1 and is post-incremented, so the check below fires when the 500th
          // object is added: size reads 500, equals the batch size, and is reset to 1.
          int size = 1;
          List<Object> subset = Lists.newArrayList();
          try {
          for (Object obj : rez) {
            AccessionIdentifier accId = (AccessionIdentifier) obj;
            try {
              if (session == null) {
                session = HibernateUtils.getSession();
              }
              // The object is loaded by accession id in the current chunk session, which stays
              // open until its chunk has been turned into documents.
              subset.add(session.load(typeClass, accId.getAccessionId()));
              max--;

              if (size++ == DEFAULT_BATCH_SIZE) {
                add(type, subset, indexWriter);
                subset.clear();
                size = 1;
                // The next iteration opens a fresh session for the next chunk.
                HibernateUtils.close(session);
                session = null;
              }
              // Only a positive limit can reach zero; with -1 the counter just keeps going down.
              if (max == 0) {
                break;
              }

            } catch (ResourceNotFoundException ex) {
              throw new PgkbException("Error loading " + accId.getObjectType() + " / " + accId.getAccessionId(), ex);
            }
          }

          // size above 1 means the loop left objects that were not yet added.
          if (size > 1) {
            add(type, subset, indexWriter);
          }
          } finally {
          if (session != null) {
            HibernateUtils.close(session);
          }
          }
        } else {
          // use subclass name to query
          add(type, mainSession.createQuery(
              "from Db" + type.getShortName() + " as accObj order by accObj.accessionId").list(), indexWriter);
        }

      } else if (type == ObjectType.GOLDEN_PATH_POSITION) {
        // index all wanted variant resource links
        PgkbDocumentFactory docFactory = null;
        try {
          docFactory = new PgkbDocumentFactory();
          Query vrlQuery;
          if (m_indexAllGpPositions) {
            vrlQuery = mainSession.createQuery("select vrl.id from DbVariantResourceLinks vrl");
          } else {
            vrlQuery = mainSession.createQuery("select vrl.id from DbVariantResourceLinks vrl where exists(select 1 from DbVariantLocation vl where vl.rsId=vrl.dbSnpId)");
          }

          // Only ids are listed, and each link is then fetched by id in the main session; m_max is
          // ignored here.
          List rez = vrlQuery.list();
          for (Object result : rez) {
            DbVariantResourceLinks vrl = (DbVariantResourceLinks) mainSession.get(DbVariantResourceLinks.class, (Long) result);
            // Documents go straight to the writer, so the submission filter and error count in the
            // other add methods don't apply.
            indexWriter.addDocument(docFactory.create(vrl));
          }

        } catch (IOException ex) {
          throw new PgkbException("Error looking up variant resource links", ex);

        } finally {
          if (docFactory != null) {
            docFactory.shutdown();
          }
        }

      } else if (type == ObjectType.LITERATURE) {
        // break this down, using a new session for each batch
        List rez = mainSession.createQuery("select lit.id from Literature lit").list();

        // Literature is always batched, whatever the result size, using the same chunk counter as
        // the accession path.
        Session session = null;
        int size = 1;
        List<Object> subset = Lists.newArrayList();
        try {
        for (Object obj : rez) {
          Long id = (Long)obj;
          if (session == null) {
            session = HibernateUtils.getSession();
          }

          Literature lit = (Literature)session.get(Literature.class, id);
          // A row that get cannot find is skipped and does not count against the limit.
          if (lit == null) {
            continue;
          }

          subset.add(lit);
          max--;

          if (size++ == DEFAULT_BATCH_SIZE) {
            add(type, subset, indexWriter);

            subset.clear();
            size = 1;
            HibernateUtils.close(session);
            session = null;
          }
          if (max == 0) {
            break;
          }
        }
        if (size > 1) {
          add(type, subset, indexWriter);
        }
        } finally {
        if (session != null) {
          HibernateUtils.close(session);
        }
        }

      } else {
        // not an accession object, the db object is the same as the pojo so don't bother with subclass
        add(type, mainSession.createQuery("from Db" + type.getShortName()).list(), indexWriter);
      }

    } finally {
      // The main session is closed even when a chunk fails.
      HibernateUtils.close(mainSession);
    }
  }

  /**
   * Adds a list of objects to a Lucene index.
   * @param type the type of objects to add, if null then we will determine the object to send to the document factory based on the class
   * @param newObjects the objects to add
   * @param indexWriter the writer to add the documents to
   * @throws PgkbException if more than 10 documents in the list could not be created
   */
  private void add(ObjectType type, List newObjects, IndexWriter indexWriter) throws PgkbException {
    // Returns before any session or document factory is opened.
    if (newObjects == null || newObjects.isEmpty()) {
      return;
    }

    Session session = null;
    PgkbDocumentFactory docFactory = null;
    try {
      session = HibernateUtils.getSession();

      docFactory = new PgkbDocumentFactory();
      Method method = null;
      boolean getMethod = true;
      Class[] argType = new Class[1];
      int errCount = 0;

      for (Object obj : newObjects) {
        // With a type given, the method is resolved once from the first object; with a null type
        // it is resolved again for every object.
        if (getMethod) {
          if (type == null) {
            argType[0] = docFactory.getClass(obj);
          } else if (type.getInterface() == null) {
            argType[0] = type.getImplementingClass();
            getMethod = false;
          } else {
            argType[0] = type.getInterface();
            getMethod = false;
          }
          if (argType[0] == null) {
            sf_logger.error("Cannot figure out what type this is: " + obj.getClass().getName());
            // The object is skipped and is not counted as an error.
            continue;
          }

          method = m_createMethodMap.get(argType[0]);
          if (method == null) {
            try {
              // Class.getMethod matches parameter types exactly, so create must be declared for
              // this precise class or interface.
              method = PgkbDocumentFactory.class.getMethod("create", argType);
              m_createMethodMap.put(argType[0], method);

            } catch (NoSuchMethodException ex) {
              sf_logger.error("Cannot find method to create document for " + obj.getClass().getName(), ex);
              // The object is skipped without counting toward the error limit.
              continue;
            }
          }
        }

        if (!add(indexWriter, docFactory, method, obj)) {
          errCount++;

          // errCount must exceed 10, so the 11th failure ends the whole add; documents already
          // written stay in the writer.
          if (errCount > 10) {
            // just throw a generic PgkbException
            throw new PgkbException("Failing out:  reached maximum errors per chunk");
          }
        }
      }

    } finally {
      // The factory is shut down even when the error limit throws.
      if (docFactory != null) {
        docFactory.shutdown();
      }

      HibernateUtils.close(session);
    }
  }

  /**
   * Returns true when a document was added, when create returned null, or when a submission was
   * filtered out; returns false only after an exception has been logged.
   */
  private boolean add(IndexWriter indexWriter, PgkbDocumentFactory docFactory, Method method, Object newObj) throws PgkbException {

    try {
      // when defaulting to the live schema, only add approved or retired submissions
      if (Global.isDefaultToLiveSchema() && newObj instanceof Submission) {
        Submission submission = (Submission) newObj;
        // Skipped submissions return true, so they never count as errors.
        if (submission.getStatus() != SubmissionStatus.APPROVED && submission.getStatus() != SubmissionStatus.RETIRED) {
          return true;
        }
      }

      if (m_verbose && m_outputWriter != null) {
        if (newObj instanceof AccessionObject) {
          AccessionObject accObj = (AccessionObject) newObj;
          m_outputWriter.print("  Adding #");
          // The current document count serves as a running number in the progress output.
          m_outputWriter.print(indexWriter.maxDoc());
          m_outputWriter.print(": ");
          m_outputWriter.print(accObj.getAccessionId());
          m_outputWriter.print(" (");
          // The symbol is shown when present, otherwise the name.
          if (accObj.getSymbol() != null) {
            m_outputWriter.print(accObj.getSymbol());
          } else {
            m_outputWriter.print(accObj.getName());
          }
          m_outputWriter.println(")");
        } else if (newObj instanceof Submission) {
          Submission submission = (Submission) newObj;
          m_outputWriter.print("  Adding ");
          m_outputWriter.println(submission.getSubmissionId());
        } else if (newObj instanceof User) {
          m_outputWriter.print("  Adding ");
          m_outputWriter.println(((User) newObj).getName());
        } else {
          m_outputWriter.print("  Adding ");
          m_outputWriter.println(newObj);
        }
        m_outputWriter.flush();
      }

      Document doc = (Document) method.invoke(docFactory, newObj);
      // A null document is not written, but it still counts as a success.
      if (doc != null) {
        indexWriter.addDocument(doc);
      }

      return true;

    } catch (ConstraintViolationException ex) {
      // Validation failures are logged with their built message and fall through to return false.
      sf_logger.error(HibernateValidationException.buildMessage(ex));

    } catch (Exception ex) {
      // The message has the short class name, plus an accession or submission id when one is
      // available.
      StringBuilder msgBuf = new StringBuilder(50)
          .append("Error creating document for ")
          .append(ClassUtils.getShortClassName(newObj.getClass()));

      if (newObj instanceof AccessionObject) {
        msgBuf.append(" / ").append(((AccessionObject) newObj).getAccessionId());

      } else if (newObj instanceof Submission) {
        msgBuf.append(" / ").append(((Submission) newObj).getSubmissionId());
      }

      sf_logger.error(msgBuf.toString(), ex);
    }
    // Reached only through one of the catch blocks.
    return false;
  }
}
