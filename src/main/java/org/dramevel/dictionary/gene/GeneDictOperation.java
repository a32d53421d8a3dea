package org.dramevel.dictionary.gene;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.api.Gene;
import org.dramevel.api.ReferenceSequence;
import org.dramevel.db.DbAccessionIdentifier;
import org.dramevel.db.DbGene;
import org.dramevel.dictionary.OperationType;
import org.dramevel.dictionary.gene.db.DbHgnc;
import org.dramevel.exception.MultipleResultsException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.submission.LifecycleHelper;
import org.dramevel.util.MergeUtils;
import org.dramevel.util.SequenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for executing dictionary operations.
 * Class has each operation implemented in an execute method.
 * In general, gene symbol is used to find the DbGene object it operates on
 */
public class GeneDictOperation implements Comparable<GeneDictOperation> {

  private static final Logger sf_logger = LoggerFactory.getLogger(GeneDictOperation.class);
  private static final Set<String> sf_unacceptableGeneTypes = Sets.newHashSet();

  static {
    sf_unacceptableGeneTypes.add("pseudo");
    sf_unacceptableGeneTypes.add("unknown");
    sf_unacceptableGeneTypes.add("other");
  }

  private OperationType m_type;
  private String m_targetGene;
  private String m_sourceGene;
  private String m_system;
  private boolean m_executed;
  private GeneDictCommand m_parent;

  public GeneDictOperation() {
  }

  public GeneDictOperation(String system, OperationType type, String targetGene, String sourceGene) {
    setSystem(system);
    setType(type);
    setTargetGene(targetGene);
    setSourceGene(sourceGene);
  }

  public GeneDictOperation(String system, OperationType type, String targetGene) {
    this(system, type, targetGene, null);
  }

  public boolean isExecuted() {
    return m_executed;
  }

  public void setExecuted(boolean executed) {
    this.m_executed = executed;
  }

  public OperationType getType() {
    return m_type;
  }

  public void setType(OperationType type) {
    this.m_type = type;
  }

  public String getTargetGene() {
    return m_targetGene;
  }

  public void setTargetGene(String targeGene) {
    this.m_targetGene = targeGene;
  }

  public String getSourceGene() {
    return m_sourceGene;
  }

  public void setSourceGene(String sourceGene) {
    this.m_sourceGene = sourceGene;
  }

  public String getSystem() {
    return m_system;
  }

  public void setSystem(String system) {
    this.m_system = system;
  }

  public GeneDictCommand getParent() {
    return m_parent;
  }

  public void setParent(GeneDictCommand command) {
    this.m_parent = command;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getType()).append(": ");
    if (getType() == OperationType.MERGE) {
      sb.append(getSourceGene())
          .append(" -> ")
          .append(getTargetGene());
    } else {
      sb.append(getTargetGene());
    }
    return sb.toString();
  }

  /**
   * Operations sort by system, then type id, then target symbol, then source symbol.
   */
  @Override
  public int compareTo(GeneDictOperation that) {
    final int BEFORE = -1;
    final int AFTER = 1;
    final int EQUAL = 0;

    if (this == that) {
      return EQUAL;
    }

    int systemComparison = Ordering.natural().nullsFirst().compare(this.getSystem(), that.getSystem());
    if (systemComparison != EQUAL) {
      return systemComparison;
    }

    if (this.getType().getId() < that.getType().getId()) {
      return BEFORE;
    } else if (this.getType().getId() > that.getType().getId()) {
      return AFTER;
    }

    int targetComparison = this.getTargetGene().compareTo(that.getTargetGene());
    if (targetComparison != EQUAL) {
      return targetComparison;
    }

    int sourceComparison = Ordering.natural().nullsFirst().compare(this.getSourceGene(), that.getSourceGene());
    if (sourceComparison != EQUAL) {
      return sourceComparison;
    }

    return EQUAL;
  }


  /**
   * Order matters. Reference sequences go first in preview and live, then common objects in live,
   * then the gene in preview, and last the DramevelObjects row in live. Each step is committed
   * before the next. A failure in the final SQL is logged, not thrown.
   */
  private void deleteComplete(Gene gene) throws PgkbException {
    Session sessionPreview = m_parent.getSessionPreview();
    Session sessionLive = m_parent.getSessionLive();
    if (gene == null) {
      throw new PgkbException("No gene specified");
    }
    deleteRefSeq(gene, sessionPreview);
    HibernateUtils.commit(sessionPreview);

    deleteRefSeq(gene, sessionLive);
    HibernateUtils.commit(sessionLive);

    List<AccessionIdentifier> dummy = Lists.newArrayList();
    dummy.add(gene);
    LifecycleHelper.deleteCommonObjects(sessionLive, dummy);
    HibernateUtils.commit(sessionLive);

    sessionPreview.delete(gene);
    HibernateUtils.commit(sessionPreview);


    String sql = "delete from DramevelObjects where dramevelAccessionId=?";
    try {
      SQLQuery query = sessionLive.createSQLQuery(sql);
      query.setString(0, gene.getAccessionId());
      query.executeUpdate();
      HibernateUtils.commit(sessionLive);
    } catch (HibernateException ex) {
      sf_logger.error("Error running sql statement: " + sql, ex);
    }

  }

  /**
   * A gene without a default reference sequence is logged and left alone rather than failing the
   * delete.
   */
  public void deleteRefSeq(Gene gene, Session session) throws PgkbException {
    try {
      ReferenceSequence refSeqPrev = SequenceUtils.lookupDefaultReferenceSequence(session, gene.getAccessionId());
      if (refSeqPrev != null) {
        session.delete(refSeqPrev);
        sf_logger.info("Deleted Ref Seq: " + refSeqPrev);
      }
    } catch (PgkbException ex) {
      sf_logger.warn("No default RefSeq for " + gene);
    }
  }

  /**
   * Runs the operation on the TARGET gene.
   * MERGE also requires a source gene.
   * @return The identifiers affected by the operation, or null for an unhandled operation type.
   * @throws PgkbException Throws upon error or for an operation type that is no longer supported
   */
  public Collection<String> execute() throws PgkbException {
    switch (getType()) {
      case ADD:
        throw new PgkbException("Add is no longer supported for Gene Dicitonary");
      case MERGE:
        return merge();
      case DELETE:
        return delete();
      case UPDATE:
        throw new PgkbException("Udpate is no longer supported for Gene Dicitonary");
      case UPDATEXREFS:
        throw new PgkbException("Update xrefs is no longer supported for Gene Dicitonary");
      case UPDATEBORDERS:
        throw new PgkbException("Update borders is no longer supported for Gene Dicitonary");
      case APPROVE:
        return approve();
    }
    return null;
  }


  private List<String> merge() throws PgkbException {
    Session sessionPreview = m_parent.getSessionPreview();
    Session sessionLive = m_parent.getSessionLive();

    Gene pgkbGeneSource = lookupGene(getSourceGene());
    Gene pgkbGeneTarget = lookupGene(getTargetGene());
    DbHgnc mergeGene = null;

    // No target gene was found. Only the source gene is handed to NcbiUtils.mergeGenes.
    if (pgkbGeneTarget == null) {
      NcbiUtils.mergeGenes(sessionPreview, pgkbGeneSource, mergeGene);

    } else {
      if (pgkbGeneSource != null) {
        sf_logger.debug("Clearing relations on preview...");
        // Relations are transferred on preview and then on live, each committed, before the source
        // gene is deleted from both.
        MergeUtils.transferGeneRelationships(sessionPreview, pgkbGeneTarget, pgkbGeneSource);
        HibernateUtils.commit(sessionPreview);
        sf_logger.debug("Clearing relations on live...");
        MergeUtils.transferGeneRelationships(sessionLive, pgkbGeneTarget, pgkbGeneSource);
        HibernateUtils.commit(sessionLive);
        // The link annotations are moved from the source to the target in the H3 session before
        // the delete, while each annotation can still load the source gene.
        DbAccessionIdentifier geneSource = (DbAccessionIdentifier) m_parent.getSessionH3().load(DbAccessionIdentifier.class, pgkbGeneSource.getAccessionId());
        DbAccessionIdentifier geneTarget = (DbAccessionIdentifier) m_parent.getSessionH3().load(DbAccessionIdentifier.class, pgkbGeneTarget.getAccessionId());
        MergeUtils.updateLinkAnnotations(m_parent.getSessionH3(), geneTarget, geneSource);
        HibernateUtils.commit(m_parent.getSessionH3());
        sf_logger.debug("Deleting gene...");
        MergeUtils.deleteGeneComplete(pgkbGeneSource, sessionPreview, sessionLive);
        HibernateUtils.commit(sessionPreview);
      } else {
        sf_logger.warn("Source gene not found: " + getSourceGene());
      }
    }
    List<String> objects = Lists.newArrayList();

    // Only the target's accession id is returned for writing. The list is empty when the target
    // wasn't found.
    if (pgkbGeneTarget != null) {
      objects.add(pgkbGeneTarget.getAccessionId());
    }
    return objects;
  }

  private List<String> delete() throws PgkbException {
    Gene deleteGene = lookupGene(getTargetGene());
    deleteComplete(deleteGene);
    sf_logger.info("Deleted gene: " + deleteGene);
    // Returns an empty list, so a deleted gene is never queued for writing.
    return Collections.emptyList();
  }

  private List<String> approve() throws PgkbException {
    List<String> objects = Lists.newArrayList();
    // The target is passed on as is. approveGenes loads it as a DbGene accession id, so for
    // APPROVE the target must be an accession id rather than a symbol.
    objects.add(getTargetGene());
    return objects;
  }

  /**
   * When the finder matches several genes, falls back to an exact symbol query. The gene is loaded
   * in the preview session, which merge and delete then change and delete it in.
   * Returns null if that query finds zero or several genes.
   */
  @Nullable
  private Gene lookupGene(String gene) throws PgkbException {
    Gene pgkbGene = null;
    try {
      pgkbGene = m_parent.getFinder().getGene(gene, m_parent.getSessionPreview());
    } catch (MultipleResultsException ex) {
      List geneRez = m_parent.getSessionPreview().createQuery("from DbGene g where g.symbol=?")
          .setParameter(0, gene)
          .list();
      if (geneRez.size() == 1) {
        pgkbGene = (DbGene)geneRez.get(0);
      }
    }
    return pgkbGene;
  }
}
