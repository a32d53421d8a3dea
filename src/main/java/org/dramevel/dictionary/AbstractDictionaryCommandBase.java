package org.dramevel.dictionary;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.dramevel.db.ApprovableAccessionObject;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.DbAccessionObject;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.CrossReference;
import org.dramevel.model.CrossReferenceResource;
import org.dramevel.model.submission.Submission;
import org.dramevel.submission.LifecycleHelper;
import org.dramevel.util.CrossReferenceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The run-wide state of a dictionary command: the DICTIONARY, PREVIEW and LIVE sessions, the
 * submission that new objects are recorded under, the user id, the fail-fast flag, and the
 * accession ids to approve and that were modified.
 * <p>
 * It is kept apart from the generic {@link AbstractDictionaryCommand} because callers hold that
 * command as a raw type; members of a non-generic superclass keep their types there, so
 * {@link #getModifiedAccIds()} still gives a {@code List<String>}.
 */
public abstract class AbstractDictionaryCommandBase {
  private static final Logger sf_logger = LoggerFactory.getLogger(AbstractDictionaryCommandBase.class);
  private Session m_dictionarySession;
  private Session m_previewSession;
  private Session m_liveSession;
  /**
   * Loaded into the preview session by {@link #open()}; a subclass may replace it.
   */
  protected Submission m_submission;
  private String m_userId = System.getenv("DRAMEVEL_USER");
  private boolean m_failFast = false;
  private final Set<String> m_accObjsToApprove = Sets.newLinkedHashSet();
  private final List<String> m_modifiedAccIds = Lists.newArrayList();


  /**
   * Opens the sessions and loads the submission (see {@link #open()}).
   *
   * @throws PgkbException if a session can't be opened or the submission is missing
   */
  protected AbstractDictionaryCommandBase() throws PgkbException {
    open();
  }


  /**
   * Opens the DICTIONARY, PREVIEW and LIVE sessions that are not open yet, then (re)loads the
   * submission in the preview session: the current one if there is one, else the dictionary
   * submission {@link LifecycleHelper#DUMMY_SUBMISSION_ID}.
   *
   * @throws PgkbException if a session can't be opened or the submission is missing
   */
  public void open() throws PgkbException {
    try {
      if (m_dictionarySession == null || !m_dictionarySession.isOpen()) {
        m_dictionarySession = HibernateUtils.getSession(HibernateUtils.Database.DICTIONARY);
      }
      if (m_previewSession == null || !m_previewSession.isOpen()) {
        m_previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      }
      if (m_liveSession == null || !m_liveSession.isOpen()) {
        m_liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
      }
    } catch (RuntimeException ex) {
      close();
      throw new PgkbException("Error opening dictionary command sessions", ex);
    }
    String submissionId = m_submission == null ? LifecycleHelper.DUMMY_SUBMISSION_ID : m_submission.getSubmissionId();
    m_submission = (Submission)m_previewSession.get(DbSubmission.class, submissionId);
    if (m_submission == null) {
      close();
      throw new PgkbException("Submission " + submissionId + " not found in PREVIEW");
    }
  }


  /**
   * Closes the three sessions, rolling back uncommitted work. Never throws, so it can be called
   * from a finally block; {@link #open()} opens them again.
   */
  public void close() {
    HibernateUtils.close(m_dictionarySession);
    HibernateUtils.close(m_previewSession);
    HibernateUtils.close(m_liveSession);
    m_dictionarySession = null;
    m_previewSession = null;
    m_liveSession = null;
  }


  /**
   * Closes and reopens the sessions to free their caches. Work not committed before is rolled back.
   *
   * @throws PgkbException if the sessions can't be reopened
   */
  public void resetSessions() throws PgkbException {
    close();
    open();
  }


  /**
   * Approves the objects queued with {@link #addAccObjToApprove(String)}: each is copied from
   * PREVIEW to LIVE through one {@link ApprovalContext}, then new objects are saved and LIVE is
   * committed. A missing object or failed approval throws in fail-fast mode and is logged
   * otherwise.
   *
   * @throws PgkbException on a failure in fail-fast mode or a database error
   */
  public void approveObjects() throws PgkbException {
    Set<AccessionObject> objectsToApprove = Sets.newLinkedHashSet();
    for (String accId : getAccObjsToApprove()) {
      DbAccessionObject obj = (DbAccessionObject)getPreviewH3Session().get(DbAccessionObject.class, accId);
      if (obj == null) {
        handleError(new PgkbException("Object to approve not found in PREVIEW: " + accId));
      } else {
        objectsToApprove.add(obj);
      }
    }
    if (objectsToApprove.isEmpty()) {
      return;
    }
    sf_logger.info("Approving " + objectsToApprove.size() + " objects");
    ApprovalContext context = new ApprovalContext(getLiveH3Session(), getPreviewH3Session(), objectsToApprove);
    for (AccessionObject obj : objectsToApprove) {
      try {
        ((ApprovableAccessionObject)obj).approve(context);
      } catch (PgkbException ex) {
        handleError(new PgkbException("Error approving " + obj.getAccessionId(), ex));
      }
    }
    context.saveNewObjects();
    HibernateUtils.commit(getLiveH3Session());
    sf_logger.info("Done approving objects");
  }


  /**
   * Throws the exception in fail-fast mode, else logs it.
   */
  private void handleError(PgkbException ex) throws PgkbException {
    if (isFailFast()) {
      throw ex;
    }
    sf_logger.warn(ex.getMessage(), ex.getCause());
  }


  /**
   * Gets the cross reference to the resource and id from PREVIEW, creating (not committing) it if
   * it doesn't exist.
   *
   * @param resource the cross reference resource
   * @param id the id in that resource
   * @return the existing or new cross reference
   * @throws PgkbException on a database error
   */
  protected CrossReference getOrCreateXref(CrossReferenceResource resource, String id) throws PgkbException {
    return CrossReferenceUtils.createXref(getPreviewH3Session(), resource, id);
  }


  /**
   * Gets the DICTIONARY session.
   */
  public Session getDictionarySession() {
    return m_dictionarySession;
  }

  /**
   * Gets the PREVIEW session.
   */
  public Session getPreviewH3Session() {
    return m_previewSession;
  }

  /**
   * Gets the LIVE session.
   */
  public Session getLiveH3Session() {
    return m_liveSession;
  }

  /**
   * Gets the submission that new objects are recorded under.
   */
  public Submission getSubmission() {
    return m_submission;
  }

  /**
   * Gets the id of the user that new annotations are recorded under.
   */
  public String getUserId() {
    return m_userId;
  }

  /**
   * Sets the user id; it defaults to the DRAMEVEL_USER environment variable.
   */
  public void setUserId(String userId) {
    m_userId = userId;
  }

  /**
   * Tells whether the first failing operation or approval stops the command.
   */
  public boolean isFailFast() {
    return m_failFast;
  }

  /**
   * Sets whether the first failing operation or approval stops the command (default false).
   */
  public void setFailFast(boolean failFast) {
    m_failFast = failFast;
  }

  /**
   * Queues an accession id for {@link #approveObjects()}; an id is queued once.
   */
  public void addAccObjToApprove(String accId) {
    m_accObjsToApprove.add(accId);
  }

  /**
   * Gets the accession ids queued for approval, in the order queued.
   */
  public Collection<String> getAccObjsToApprove() {
    return m_accObjsToApprove;
  }

  /**
   * Records an accession id as created or changed by this command; an id is recorded once.
   */
  public void addModifiedAccId(String accId) {
    if (!m_modifiedAccIds.contains(accId)) {
      m_modifiedAccIds.add(accId);
    }
  }

  /**
   * Gets the accession ids created or changed by this command, in the order recorded.
   */
  public List<String> getModifiedAccIds() {
    return m_modifiedAccIds;
  }
}
