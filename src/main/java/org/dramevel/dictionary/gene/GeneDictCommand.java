/*
 * Runs a batch of gene dictionary operations. `main` turns command-line arguments and XML change
 * lists into `GeneDictOperation`s, and the constructor opens four Hibernate sessions and a Lucene
 * finder. `execute` validates the list, runs each operation in list order, and batch-approves the
 * ids that APPROVE operations return. Operations get the shared sessions, finder, submission and
 * lazy lookups through their parent reference, which `setOperations` and the add methods set.
 * Because `execute` replaces the sessions every 250 operations, operations must fetch them from
 * the parent on each use. Call `close` once finished; `main` does so in a finally block.
 */
package org.dramevel.dictionary.gene;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.api.CytogeneticBand;
import org.dramevel.api.Feature;
import org.dramevel.api.FeatureSet;
import org.dramevel.api.Gene;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbGene;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.dictionary.AbstractDictionaryCommand;
import org.dramevel.dictionary.AbstractDictionaryOperation;
import org.dramevel.dictionary.OperationType;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.submission.Submission;
import org.dramevel.submission.UnapprovedDependencyException;
import org.dramevel.util.CytogeneticBandUtils;
import org.dramevel.util.LuceneObjectFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is responsible for running both single gene operations and operation sets.
 * It handles the validation and running of operations.
 * It also holds run-wide resources like lucene indices and hibernate sessions.
 *
 */
public class GeneDictCommand implements Closeable {

  private static final Logger sf_logger = LoggerFactory.getLogger(GeneDictCommand.class);
  /**
   * Number of operations run between session resets in `execute`; with 600 operations, resets
   * follow the 250th and the 500th.
   */
  private static final int sf_sessionReset = 250;
  private Session m_sessionPreview;
  private Session m_sessionLive;
  /**
   * Starts null so the constructor's cleanup can tell which sessions were opened before a failure.
   */
  private Session sessionH3 = null;
  private Session sessionGdb = null;
  private LuceneObjectFinder finder = null;
  private Submission submission = null;
  private boolean m_failFast = false;
  /**
   * Built lazily by `getCytoLookup` from `sessionH3`, and dropped at each session reset so it is
   * rebuilt from the new session.
   */
  private CytogeneticBandLookup m_cytoLookup = null;
  /**
   * Bound to `sessionGdb` when created, so each session reset clears it and `getNcbiPositionQuery`
   * recreates it.
   */
  private Query m_ncbiPositionQuery = null;
  /**
   * Operations in run order. `setOperations` stores the caller's list itself, so the invalid
   * operations `validate` removes also disappear from that list.
   */
  private List<GeneDictOperation> m_operations = Lists.newArrayList();

  /**
   * Runs gene dictionary operations from the command line and prints the accession ids they
   * changed. Arguments, in run order: {@code failFast} (first only), change list files
   * ({@code *.xml}, as {@code AbstractDictionaryCommand.writeXmlChangelist} writes them: each
   * target gives one operation with the {@code source} symbol), and operations
   * {@code MERGE <source symbol> <target symbol>}, {@code DELETE <symbol>},
   * {@code APPROVE <accession id>}.
   */
  public static void main(String[] args) throws Exception {
    List<GeneDictOperation> operations = Lists.newArrayList();
    // Only the first argument is checked for the `failFast` flag; the loop then starts after it.
    boolean failFast = args.length > 0 && args[0].equals("failFast");
    for (int x = failFast ? 1 : 0; x < args.length; x++) {
      if (args[x].endsWith(".xml")) {
        // Each change list entry becomes one operation per target identifier, carrying the entry's
        // type and source identifier; the system is the short name, or null when the entry has
        // none.
        for (AbstractDictionaryOperation entry : AbstractDictionaryCommand.readXmlChangelist(new File(args[x]),
            ChangelistEntry::new)) {
          String system = entry.getSystem() == null ? null : entry.getSystem().getShortName();
          for (Object target : entry.getTargetIdentifiers()) {
            operations.add(new GeneDictOperation(system, entry.getType(), (String)target, entry.getSourceIdentifier()));
          }
        }
      } else {
        OperationType type = OperationType.lookupByName(args[x]);
        // MERGE takes two following arguments, every other type one. For [MERGE, A, B] at x=0, 0+2
        // >= 3 is false, so it is accepted; [MERGE, A] gives 2 >= 2 and prints usage.
        int symbols = type == OperationType.MERGE ? 2 : 1;
        if (type == null || x + symbols >= args.length) {
          System.out.println("Usage: GeneDictCommand [failFast] (<changelist.xml> | MERGE <source> <target> | " +
              "DELETE <symbol> | APPROVE <accession id>)...");
          return;
        }
        // On the command line MERGE is written as source then target, but the constructor takes
        // target before source, so args[x + 2] is the target.
        operations.add(symbols == 2 ? new GeneDictOperation(null, type, args[x + 2], args[x + 1])
            : new GeneDictOperation(null, type, args[x + 1]));
        // Skips the consumed symbols; the loop increment then lands on the next operation name.
        x += symbols;
      }
    }
    // The constructor runs outside the try, since on failure it closes what it opened itself.
    GeneDictCommand command = new GeneDictCommand();
    try {
      command.setFailFast(failFast);
      command.setOperations(operations);
      // Prints only ids from non-APPROVE operations; the APPROVE ids are approved inside `execute`
      // instead.
      for (String accId : command.execute()) {
        System.out.println(accId);
      }
    } finally {
      command.close();
    }
  }


  /**
   * A change list entry, made into {@link GeneDictOperation}s by {@link #main(String[])}.
   */
  private static final class ChangelistEntry extends AbstractDictionaryOperation {
    /**
     * Change list entries are read only for their fields; running one directly throws, because
     * `main` converts them into `GeneDictOperation`s.
     */
    @Override
    public void execute() {
      throw new UnsupportedOperationException("Run as a GeneDictOperation");
    }
  }


  public GeneDictCommand() throws PgkbException {
    try {
      sessionGdb = HibernateUtils.getDictionarySession();
      sessionH3 = HibernateUtils.getSession();
      m_sessionPreview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      m_sessionLive = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      // `Session.load` may return an uninitialized proxy, so a missing PS0 row can surface only
      // when the submission is first used.
      submission = (Submission)m_sessionPreview.load(DbSubmission.class, "PS0");
      finder = new LuceneObjectFinder();
      finder.open();
    } catch (Throwable ex) {
      // Closes whichever sessions were opened before the failure, then rethrows the original
      // error.
      for (Session session : new Session[] {sessionGdb, sessionH3, m_sessionPreview, m_sessionLive}) {
        if (session != null) {
          HibernateUtils.close(session);
        }
      }
      throw ex;
    }
  }

  /**
   * Checks each operation against DrameVel, first by symbol and then through the Lucene finder.
   * When the finder finds several genes for a symbol, it counts as not found. Invalid operations
   * either throw or are dropped from the list.
   */
  private void validate(Session sessionPgkb, boolean failFast) throws PgkbException {
    // Invalid operations are removed after the loop, because removing them while iterating
    // `getOperations` would throw `ConcurrentModificationException`.
    Set<GeneDictOperation> invalidOperations = Sets.newHashSet();
    // Merge sources seen so far in list order. The current merge's source is added before its
    // target is checked, so MERGE X X also fails.
    Set<String> mergeSources = Sets.newHashSet();

    int operationsValidated = 0;
    for (GeneDictOperation operation: getOperations()) {
      // The database symbol check comes first; the finder is asked only when it misses.
      boolean targetGeneExists = NcbiUtils.geneSymbolExistsInPgkb(sessionPgkb, operation.getTargetGene());
      if (!targetGeneExists) {
        AccessionIdentifier geneId = null;
        try {
          geneId = finder.getGeneIdentifier(operation.getTargetGene());
        } catch (MultipleResultsException ex) {
          sf_logger.info("Multiple genes found for: " + operation.getTargetGene());
        }
        if (geneId != null) {
          targetGeneExists = true;
        }
      }

      String message = null;
      if (operation.getType() == OperationType.ADD) {
        // if gene symbol already exists, invalidate
        // unless, there is a previous delete operation in the operations list for the same gene symbol
        boolean geneWillClear = false;
        // Only a DELETE for the same symbol that comes before this ADD in the list counts, since
        // operations run in list order.
        for (GeneDictOperation prevOperation: getOperations()) {
          if (prevOperation == operation) {
            break;
          }
          if (prevOperation.getType() == OperationType.DELETE) {
            if (prevOperation.getTargetGene().equals(operation.getTargetGene())) {
              geneWillClear = true;
            }
          }
        }
        if (targetGeneExists && !geneWillClear) {
          message = "Failed add validation - Symbol already in PGKB: " + operation.getTargetGene();
        }

      } else if (operation.getType() == OperationType.MERGE) {
        mergeSources.add(operation.getSourceGene());
        // target gene is a source in a previous merge operation
        if (mergeSources.contains(operation.getTargetGene())) {
          message = "Failed merge validation - Target is source in previous merge operation: " + operation.getTargetGene();
        }
        // action: gene must exist
        if (!targetGeneExists) {
          // When both merge checks fail, this message replaces the earlier one.
          message = "Failed merge validation - Symbol not found in PGKB: " + operation.getTargetGene();
        }

      } else if (operation.getType() == OperationType.UPDATEXREFS) {

        if (!targetGeneExists) {
          message = "Failed update xrefs validation - Symbol not found in PGKB: " + operation.getTargetGene();
        }

      } else if (operation.getType() == OperationType.DELETE) {

        if (!targetGeneExists) {
          message = "Failed delete validation - Symbol not found in PGKB: " + operation.getTargetGene();
        }

      } else if (operation.getType() == OperationType.UPDATENOMENCLATURE) {

        if (!targetGeneExists) {
          message = "Failed update names validation - Symbol not found in PGKB: " + operation.getTargetGene();
        }
      }

      // APPROVE operations match none of the branches above, so their message stays null and they
      // count as validated.
      if (message != null) {
        // With `failFast`, the first invalid operation throws and the list is left unchanged.
        if (failFast) {
          throw new PgkbException(message);
        }
        sf_logger.warn(message);
        invalidOperations.add(operation);
      } else {
        operationsValidated++;
        if (operationsValidated % 1000 == 0) {
          sf_logger.debug("Validated " + operationsValidated + "/" + getOperations().size());
        }
      }
    }
    // Invalid operations are still in the list here, so 3 invalid out of 1000 logs "Validated
    // 997/1000".
    sf_logger.debug("Validated " + operationsValidated + "/" + getOperations().size());
    if (!failFast) {
      for (GeneDictOperation operation: invalidOperations) {
        removeOperation(operation);
      }
    }
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Operation list validated");
    }

  }

  /**
   * Validates, then runs operations in order, separating APPROVE ids (approved in one batch after
   * the loop) from all others (returned to the caller).
   */
  public List<String> execute() throws PgkbException {
    List<String> accIdsToApprove = Lists.newArrayList();
    List<String> accIdsToWrite = Lists.newArrayList();
    int operationsRun = 0;
    try {
      // Any exception from validation is also caught below and wrapped as "Error on operation 1".
      validate(m_sessionPreview, m_failFast);
      for (GeneDictOperation operation: getOperations()) {
        sf_logger.info(operation.toString());
        Collection<String> accIds = operation.execute();
        if (operation.getType() == OperationType.APPROVE) {
          accIdsToApprove.addAll(accIds);
        } else {
          accIdsToWrite.addAll(accIds);
        }

        operationsRun++;

        // periodically reopen the sessions and drop cached lookups bound to them
        if (operationsRun % sf_sessionReset == 0) {
          // Each session is closed before its replacement opens; operations see the new ones only
          // because they read them through the getters.
          HibernateUtils.close(m_sessionPreview);
          m_sessionPreview = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

          HibernateUtils.close(m_sessionLive);
          m_sessionLive = HibernateUtils.getSession(HibernateUtils.Database.LIVE);


          HibernateUtils.close(sessionH3);
          sessionH3 = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);

          HibernateUtils.close(sessionGdb);
          sessionGdb = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);

          // Clearing these makes `getCytoLookup` and `getNcbiPositionQuery` rebuild them on the
          // new sessions.
          if (m_cytoLookup != null) {
            m_cytoLookup = null;
          }
          if (m_ncbiPositionQuery != null) {
            m_ncbiPositionQuery = null;
          }
        }
      }
      // Reached only if every operation succeeded.
      approveGenes(accIdsToApprove);

    } catch (Exception ex) {
      // `operationsRun + 1` is the 1-based position of the failing operation; a failure in the
      // third gives operationsRun 2, so "Error on operation 3". An approval failure after 10
      // operations reports 11.
      sf_logger.error("Error on operation " + (operationsRun + 1), ex);
      throw new PgkbException("Error on operation " + (operationsRun + 1), ex);
    }
    return accIdsToWrite;
  }

  /**
   * For each id, loads the gene from preview along with its reference sequences, their feature
   * sets and their features. It approves them all with one shared context, then saves new objects
   * and commits live. A null or empty list does nothing.
   */
  public void approveGenes(List<String> geneIdsToApprove) throws PgkbException {
    if (null != geneIdsToApprove && !geneIdsToApprove.isEmpty()) {
      sf_logger.info("Approving gene objects...");
      // A set, so an object reached twice is approved once as judged by its `equals`; approval
      // order follows set iteration, not the id list.
      Set<AccessionObject> objectsToApprove = Sets.newHashSet();
      for (String geneId : geneIdsToApprove) {
        objectsToApprove.add((org.dramevel.api.Gene) m_sessionPreview.load(DbGene.class, geneId));
        List rez = m_sessionPreview.createQuery("from DbReferenceSequence rs where rs.gene.accessionId=?").setString(0, geneId).list();
        for (Object result: rez) {
          ReferenceSequence refseq = (ReferenceSequence) result;
          objectsToApprove.add(refseq);
          for (FeatureSet fs : refseq.getFeatureSets()) {
            objectsToApprove.add(fs);
            for (Feature f : fs.getFeatures()) {
              objectsToApprove.add(f);
            }
          }
        }
      }

      // The context receives the whole batch, so approving one object can take into account the
      // others being approved with it.
      ApprovalContext context = new ApprovalContext(m_sessionLive, m_sessionPreview, objectsToApprove);
      for (AccessionObject obj : objectsToApprove) {
        try {
          ((ApprovableAccessionObject)obj).approve(context);
        } catch (UnapprovedDependencyException ex) {
          sf_logger.warn("Uapproved dependency, couldn't approve: " + obj);
        }
      }
      // Only the live session is committed here.
      context.saveNewObjects();
      HibernateUtils.commit(m_sessionLive);
      sf_logger.info("Done approving gene objects");
    }
  }

  public List<GeneDictOperation> getOperations() {
    return m_operations;
  }

  public void setOperations(List<GeneDictOperation> operations) {
    for (GeneDictOperation operation: operations) {
      operation.setParent(this);
    }
    m_operations = operations;
  }

  /**
   * The parent is cleared even when nothing was removed. `GeneDictOperation` does not override
   * `equals`, so `remove` matches only this same instance.
   */
  private void removeOperation(GeneDictOperation operation) {
    boolean removed = m_operations.remove(operation);
    operation.setParent(null);
    if (!removed) {
      sf_logger.warn("Operation not removed " + operation);
    }
  }

  public void addOperations(Collection<GeneDictOperation> operations) {
    if (m_operations == null) {
      m_operations = Lists.newArrayList();
    }
    for (GeneDictOperation operation: operations) {
      operation.setParent(this);
    }
    m_operations.addAll(operations);
  }

  public void addOperation(GeneDictOperation operation) {
    if (m_operations == null) {
      m_operations = Lists.newArrayList();
    }
    operation.setParent(this);
    m_operations.add(operation);
  }

  @Override
  public void close() {
    // Closes the current sessions, which after resets are the replacements rather than those the
    // constructor opened.
    finder.close();
    HibernateUtils.close(sessionGdb);
    HibernateUtils.close(sessionH3);
    HibernateUtils.close(m_sessionPreview);
    HibernateUtils.close(m_sessionLive);
  }

  protected Session getSessionPreview() {
    return m_sessionPreview;
  }

  protected Session getSessionLive() {
    return m_sessionLive;
  }

  protected Session getSessionGdb() {
    return sessionGdb;
  }

  protected Session getSessionH3() {
    return sessionH3;
  }

  protected LuceneObjectFinder getFinder() {
    return finder;
  }

  protected Submission getSubmission() {
    return submission;
  }

  public boolean isFailFast() {
    return m_failFast;
  }

  public void setFailFast(boolean failFast) {
    m_failFast = failFast;
  }

  /**
   * Cached until the next session reset in `execute`.
   */
  public CytogeneticBandLookup getCytoLookup() {
    if (m_cytoLookup == null) {
      m_cytoLookup = new CytogeneticBandLookup(sessionH3);
    }
    return m_cytoLookup;
  }

  /**
   * Created once per dictionary session and reused; callers must set the three positional
   * parameters (gene info id, feature type, group label) before each use.
   */
  public Query getNcbiPositionQuery() {
    if (m_ncbiPositionQuery == null) {
      m_ncbiPositionQuery = getSessionGdb().createQuery(
              "select nrs.chromosomeStart, nrs.chromosomeStop, nrs.chromosome,nrs.chromosomeOrient from DbNcbiRefSeq nrs"
              + " where nrs.geneInfo.id=?"
              + " and nrs.featureType=?"
              + " and nrs.groupLabel=?"
      );
    }
    return m_ncbiPositionQuery;
  }

  /**
   * Inner class; the chromosome-to-band map is loaded once, when it is constructed.
   */
  protected class CytogeneticBandLookup {
    private Multimap<String, CytogeneticBand> chrCytoMap = null;

    public CytogeneticBandLookup(Session session) {
      chrCytoMap = CytogeneticBandUtils.getCytogeneticBandMap(session);
    }

    /**
     * Returns the first band in the map's order whose inclusive range holds the position, so a
     * band 100–200 matches both 100 and 200. Guava's `Multimap.get` returns an empty collection
     * for an unknown chromosome, which gives null. `position` must not be null because it is
     * unboxed for the comparison.
     */
    public CytogeneticBand findCytoband(String chrName, Integer position) {
      Collection<CytogeneticBand> cytoBands = chrCytoMap.get(chrName);
      for (CytogeneticBand band: cytoBands) {
        if (band.getGpStartPosition() <= position
                && band.getGpStopPosition() >= position) {
          return band;
        }
      }
      return null;
    }
  }
}
