package org.dramevel.submission;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.hibernate.Session;
import org.dramevel.api.submission.SubmissionProcessingState;
import org.dramevel.db.ApprovalContext;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.db.submission.DbSubmissionProcessingState;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.InsufficientPrivilegesException;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventDataType;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages Submissions and it's lifecycle.
 */
public class SubmissionManager {

	private static final Logger sf_logger = LoggerFactory.getLogger(SubmissionManager.class);

	/**
	 * Only read through the getter; changing it has no effect on logging anywhere in this class.
	 */
	private boolean m_isVerbose;
	/**
	 * Written into the processing state row, so the row shows which process is working on a
	 * submission.
	 */
	private String m_processorId;
	/**
	 * Set lazily by initializeSummarization and used as the submitter of every history event this
	 * class records.
	 */
	private User m_admin;

	/**
	 * Operations on a submission's processing state row. STOP_WORK and STOP_WORK_ALL currently
	 * have the same effect.
	 */
	private enum ProcessingOp {
		START_WORK,
		STOP_WORK,
		STOP_WORK_ALL,
		START_PREVIEW_SUMMARIZATION,
		STOP_PREVIEW_SUMMARIZATION,
		START_LIVE_SUMMARIZATION,
		STOP_LIVE_SUMMARIZATION
	}

	/**
	 * Processes the given submissions from the command line: {@code <submission id>...}.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Usage: SubmissionManager <submission id>...");
			return;
		}
		SubmissionManager manager = new SubmissionManager();
		for (String submissionId : args) {
			manager.process(submissionId);
		}
	}


	/**
	 * Constructor.
	 */
	public SubmissionManager() {
		// The processor id is built once per instance, so later changes to the environment or host
		// are not reflected.
		initialize();
	}

	/**
	 * Initalizes process ID.
	 */
	private void initialize() {

		// Resulting shape is "<DRAMEVEL_USER> from <USER or USERNAME>@<host>". If DRAMEVEL_USER is
		// unset the id starts with " from ". The host part is InetAddress.toString(), i.e.
		// "name/address".
		StringBuilder procIdBuilder = new StringBuilder();
		if (System.getenv("DRAMEVEL_USER") != null) {
			procIdBuilder.append(System.getenv("DRAMEVEL_USER"));
		}
		procIdBuilder.append(" from ");
		if (System.getenv("USER") != null) {
			procIdBuilder.append(System.getenv("USER"));
		} else if (System.getenv("USERNAME") != null) {
			procIdBuilder.append(System.getenv("USERNAME"));
		} else {
			procIdBuilder.append("Unknown User");
		}
		procIdBuilder.append("@");
		// getLocalHost fails when the host name does not resolve. The id then ends in "@Unknown"
		// instead of the constructor failing.
		try {
			procIdBuilder.append(InetAddress.getLocalHost());
		} catch (UnknownHostException ex) {
			procIdBuilder.append("Unknown");
		}
		m_processorId = procIdBuilder.toString();
	}

	/**
	 * Get flag for verbose/debug logging.
	 *
	 * @return true=verbose, false=not
	 */
	public boolean isVerbose() {
		return m_isVerbose;
	}

	/**
	 * Set flag for verbose/debug logging.
	 *
	 * @param verbose true=verbose, false=not
	 */
	public void setVerbose(boolean verbose) {
		m_isVerbose = verbose;
	}

	/**
	 * Init objects used during summarization.
	 *
	 */
	public synchronized void initializeSummarization() throws PgkbException {
		// Synchronized, so the admin user is loaded at most once per instance. It is kept after
		// its session closes and later passed into other sessions as an event submitter.
		if (m_admin == null) {
			Session session = null;
			try {
				session = HibernateUtils.getSession();
				m_admin = (User)session.get(DbUser.class, "dramevel");
			} finally {
				HibernateUtils.close(session);
			}
		}
	}

	/**
	 * Processes the submission until it becomes unprocessable (due to time sync),
	 * an error occurs, or successfully moves to LIVE.
	 *
	 * @param submissionId   ID to process
	 * @throws PgkbException
	 */
	public void process(String submissionId) throws PgkbException {

		Session session = null;
		try {
			session = HibernateUtils.getSession();
			Submission submission = (Submission)session.load(DbSubmission.class, submissionId);

			// ERROR submissions are not worked on. STOP_WORK_ALL clears being-processed and
			// needs-processing so they are not picked up again.
			if (submission.getStatus() == SubmissionStatus.ERROR) {
				updateProcessingState(submissionId, ProcessingOp.STOP_WORK_ALL, null);
				return;
			}
			// Dispatch is on the last action event in the history. Branches below advance
			// lastActionEventType, so several stages can run in one call.
			SubmissionEventType lastActionEventType = SubmissionUtils.getLastActionEvent(submission.getHistory()).getType();
			if (sf_logger.isInfoEnabled()) {
				sf_logger.info(submissionId + ": Start processing (" + lastActionEventType + ")");
			}
			// Claims the row for this processor before any work starts, so other processes see it
			// as taken.
			updateProcessingState(submissionId, ProcessingOp.START_WORK, null);
			// Rejection and retirement end processing in this call whether or not they succeed. A
			// failure is recorded as REJECTION_FAILED or RETIREMENT_FAILED in the history.
			if (lastActionEventType == SubmissionEventType.REJECTED || lastActionEventType == SubmissionEventType.REJECTION_FAILED) {
				reject(submissionId);
				updateProcessingState(submissionId, ProcessingOp.STOP_WORK_ALL, null);
				return;
			}
			if (lastActionEventType == SubmissionEventType.RETIRED || lastActionEventType == SubmissionEventType.RETIREMENT_FAILED) {
				retire(submissionId);
				updateProcessingState(submissionId, ProcessingOp.STOP_WORK_ALL, null);
				return;
			}
			if (lastActionEventType == SubmissionEventType.NON_XML_SUBMITTED || lastActionEventType == SubmissionEventType.NON_XML_RESUBMITTED ||
			    lastActionEventType == SubmissionEventType.SUBMITTED || lastActionEventType == SubmissionEventType.RESUBMITTED) {
				// The handler may append history events, so the last action type is read again
				// after preprocessing.
				LifecycleHandler lifecycleHandler = getLifecycleHandler(submission.getType());
				if (lifecycleHandler != null) {
					lifecycleHandler.preprocess(session, submission);
					// reload in case the preprocessing made changes
					lastActionEventType = SubmissionUtils.getLastActionEvent(submission.getHistory()).getType();
				}
			}
			if (lastActionEventType == SubmissionEventType.SUBMITTED || lastActionEventType == SubmissionEventType.RESUBMITTED) {
				// A resubmission that follows a rejection must first have its rejected data
				// removed from preview.
				if (!mustRejectData(submission) || reject(submissionId)) {
					// parse
					throw new UnsupportedOperationException("No longer parsing XML");
				} else {
					// No later branch matches this value; it only reaches the final log line.
					lastActionEventType = SubmissionEventType.REJECTION_FAILED;
				}
			} else if (lastActionEventType == SubmissionEventType.PASSED_XML_VALIDATION || lastActionEventType == SubmissionEventType.PASSED_CONTENT_VALIDATION ||
			    lastActionEventType == SubmissionEventType.ACCEPTED_CONTENT_WARNINGS) {
				throw new UnsupportedOperationException("No longer parsing XML");
			}
			if (lastActionEventType == SubmissionEventType.PASSED_XML_VALIDATION) {
				// validate content
				throw new UnsupportedOperationException("No longer validating content");
			}
			if (lastActionEventType == SubmissionEventType.PASSED_CONTENT_VALIDATION || lastActionEventType == SubmissionEventType.ACCEPTED_CONTENT_WARNINGS) {
				// move to preview
				throw new UnsupportedOperationException("No longer uploading to preview based on XML data");
			}
			// initializeSummarization must run first because m_admin is the submitter of the new
			// event.
			if (lastActionEventType == SubmissionEventType.UPLOADED_TO_PREVIEW) {
				initializeSummarization();
				updateHistory(submission, m_admin, SubmissionEventType.SUMMARIZED_ON_PREVIEW, null);
				lastActionEventType = SubmissionEventType.SUMMARIZED_ON_PREVIEW;
			}
			// When there is data to upload, the upload chains straight into the live summarization
			// step below in the same call.
			if (lastActionEventType == SubmissionEventType.APPROVED) {
				// move to live
				if (uploadToLive(submissionId)) {
					lastActionEventType = SubmissionEventType.UPLOADED_TO_LIVE;
				}
			}
			if (lastActionEventType == SubmissionEventType.UPLOADED_TO_LIVE) {
				initializeSummarization();
				updateHistory(submission, m_admin, SubmissionEventType.SUMMARIZED_ON_LIVE, null);
				lastActionEventType = SubmissionEventType.SUMMARIZED_ON_LIVE;
			}
			// Releases the row: clears both flags and the processor.
			updateProcessingState(submissionId, ProcessingOp.STOP_WORK, null);
			if (sf_logger.isInfoEnabled()) {
				sf_logger.info(submissionId + ": Final status:  " + lastActionEventType);
			}
		} catch (Throwable ex) {
			updateProcessingState(submissionId, ex);
			if (ex instanceof PgkbException) {
				throw (PgkbException)ex;
			} else {
				throw new PgkbException(ex);
			}

		} finally {
			HibernateUtils.close(session);
		}
	}

	/**
	 * Gets the lifecycle handler for the given submission type.
	 *
	 * @return LifecycleHandler appropriate for the SubmissionType
	 */
	private LifecycleHandler getLifecycleHandler(SubmissionType submissionType) {
		// submissionType must not be null, because a switch on a null enum throws
		// NullPointerException. Every type other than ATTACHMENT uses the default handler.
		switch (submissionType) {
			case ATTACHMENT:
				return AttachmentLifecycleHandler.getDefaultInstance();
			default:
				return DefaultLifecycleHandler.getDefaultInstance();
		}
	}

	/**
	 * Determines if we have to reject any data currently in the preview site.
	 * This is true for resubmissions whose preceding action event was a rejection.
	 */
	private boolean mustRejectData(Submission submission) {
		// The backward scan expects getHistory() to iterate oldest first. It matches by identity,
		// so the event returned by getLastSubmitEvent must be the same instance held in the
		// history. An action event is expected somewhere before that submit event.
		SubmissionEvent lastSubmitEvent = SubmissionUtils.getLastSubmitEvent(submission.getHistory());
		if (lastSubmitEvent.getType() == SubmissionEventType.RESUBMITTED) {
			// find the last submit event, then check the action event just before it
			Object[] events = submission.getHistory().toArray();
			for (int x = events.length-1; x >= 0; x--) {
				SubmissionEvent event = (SubmissionEvent)events[x];
				if (event == lastSubmitEvent) {
					do {
						x--;
					} while (!((SubmissionEvent)events[x]).getType().isActionEvent());
					event = (SubmissionEvent)events[x];
					if (event.getType() == SubmissionEventType.REJECTED) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes data associated with the rejected chunk of a new submission.
	 * If the last reject event is not the last action event, the new event is timestamped one second after the
	 * reject event.
	 *
	 * @param submissionId  submission to reject.
	 * @return true if successful, false other wise.
	 * @throws PgkbException
	 */
	public boolean reject(String submissionId) throws PgkbException {
		if (sf_logger.isInfoEnabled()) {
			sf_logger.info(submissionId + ": Removing rejected data...");
		}
		// Ensures m_admin is loaded before it is used as the event submitter.
		initializeSummarization();
		Session previewSession = null;
		try {
			// Rejection works against the PREVIEW database.
			previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
			Submission submission = (Submission)previewSession.load(DbSubmission.class, submissionId);
			// Captured before the handler runs, which may add events.
			SubmissionEvent lastRejectEvent = SubmissionUtils.getLastRejectEvent(submission.getHistory());
			SubmissionContext context = createNewSubmissionContext();
			getLifecycleHandler(submission.getType()).reject(context, previewSession, submission);
			Date timestamp = null;
			SubmissionEvent lastActionEvent = SubmissionUtils.getLastActionEvent(submission.getHistory());
			// If other action events followed the rejection, the new event is placed one second
			// after it so that it sorts right behind it. Example: reject at 10:00:00 gives
			// 10:00:01. Otherwise null means "now".
			if (lastActionEvent != lastRejectEvent) {
				timestamp = new Date(lastRejectEvent.getTimestamp().getTime()+1000);
			}
			// Errors take precedence over warnings. With only warnings the outcome is still
			// REJECTED_DATA_REMOVED, and the warnings are stored as event data. REJECTION_FAILED
			// is not a listed type, so its data is described as "<id>-misc.txt" and a warning is
			// logged.
			if (context.hasErrors()) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter logWriter = new PrintWriter(stringWriter);
				printMessages(logWriter, context.getErrors());
				updateHistory(previewSession, submission, m_admin, SubmissionEventType.REJECTION_FAILED, timestamp, stringWriter.toString());
			} else if (context.hasWarnings()) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter logWriter = new PrintWriter(stringWriter);
				printMessages(logWriter, context.getWarnings());
				updateHistory(previewSession, submission, m_admin, SubmissionEventType.REJECTED_DATA_REMOVED, timestamp, stringWriter.toString());
			} else {
				updateHistory(previewSession, submission, m_admin, SubmissionEventType.REJECTED_DATA_REMOVED, timestamp, null);
			}
			// Committed even when errors occurred, so that the REJECTION_FAILED event is
			// persisted.
			HibernateUtils.commit(previewSession);
			return !context.hasErrors();
		} catch (PgkbException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PgkbException("Error rejecting submission", ex);
		} finally {
			HibernateUtils.close(previewSession);
		}
	}

	/**
	 * Uploads any data in the submission to Live.
	 *
	 * @param submissionId  submission to upload.
	 * @return true if data was uploaded and the history records it
	 * @throws PgkbException  if an error occurs.
	 */
	public boolean uploadToLive(String submissionId) throws PgkbException {
		if (sf_logger.isInfoEnabled()) {
			sf_logger.info(submissionId + ": Uploading to live");
		}
		initializeSummarization();
		Session previewSession = null;
		Session liveSession = null;
		try {
			previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
			Submission submission = (Submission)previewSession.load(DbSubmission.class, submissionId);
			SubmissionEvent lastActionEvent = SubmissionUtils.getLastActionEvent(submission.getHistory());
			// Returns without error and without any history change.
			if (lastActionEvent.getType() != SubmissionEventType.APPROVED) {
				sf_logger.warn(submissionId + ": Cannot be uploaded to live because it has not been approved");
				return false;
			}

			SortedSet<AccessionIdentifier> associatedAccObjs = SubmissionUtils.getAssociatedAccessionObjects(previewSession, submissionId);
			if (associatedAccObjs.isEmpty()) {
				sf_logger.warn(submissionId + ": Nothing to approve in");
				return false;
			}

			// Privilege is checked for the user who recorded the APPROVED event, not for this
			// process.
			User user = lastActionEvent.getSubmitter();
			if (!UserUtils.hasApprovePrivilege(user, submission.getProjects())) {
				throw new InsufficientPrivilegesException("User " + user.getUserId() + " (" + user.getName() + ") doesn't have approval privilege for " + submissionId);
			}

			// The live session is only opened once all checks have passed.
			liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
			ApprovalContext context = new ApprovalContext(liveSession, previewSession, associatedAccObjs);

			if (sf_logger.isDebugEnabled()) {
				sf_logger.debug(submissionId + ": Start approving objects...");
			}
			LifecycleHelper.approveObjects(context, associatedAccObjs);
			// Live is committed before dependent objects and the history are updated. If those
			// later steps fail, the live data stays committed.
			HibernateUtils.commit(liveSession);

			LifecycleHelper.approveDependentBasicObjects(associatedAccObjs);
			// Written through updateHistory's own session, not previewSession.
			updateHistory(submission, m_admin, SubmissionEventType.UPLOADED_TO_LIVE, null);
			return true;
		} finally {
			HibernateUtils.close(previewSession);
			HibernateUtils.close(liveSession);
		}
	}

	/**
	 * Removes retired chunk of a new submission.
	 *
	 * @param submissionId  submission to retire.
	 * @throws PgkbException  if an error occurs.
	 */
	public void retire(String submissionId) throws PgkbException {
		if (sf_logger.isInfoEnabled()) {
			sf_logger.info(submissionId + ": Removing retired data...");
		}
		initializeSummarization();
		Session previewSession = null;
		Session liveSession = null;
		try {
			previewSession = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
			// Both sessions are open because the handler receives both, preview and live.
			liveSession = HibernateUtils.getSession(HibernateUtils.Database.LIVE);
			Submission submission = (Submission)previewSession.load(DbSubmission.class, submissionId);
			SubmissionContext context = createNewSubmissionContext();
			getLifecycleHandler(submission.getType()).retire(context, previewSession, liveSession, submission);
			if (context.hasErrors()) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter logWriter = new PrintWriter(stringWriter);
				printMessages(logWriter, context.getErrors());
				// new Date() here behaves the same as passing null.
				updateHistory(previewSession, submission, m_admin, SubmissionEventType.RETIREMENT_FAILED, new Date(), stringWriter.toString());
			} else if (context.hasWarnings()) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter logWriter = new PrintWriter(stringWriter);
				printMessages(logWriter, context.getWarnings());
				updateHistory(previewSession, submission, m_admin, SubmissionEventType.RETIRED_DATA_REMOVED, new Date(), stringWriter.toString());
			} else {
				updateHistory(previewSession, submission, m_admin, SubmissionEventType.RETIRED_DATA_REMOVED, new Date(), null);
			}
			// Live is committed before preview and regardless of errors, so a RETIREMENT_FAILED
			// event is still saved. If the preview commit fails, the live changes remain.
			HibernateUtils.commit(liveSession);
			HibernateUtils.commit(previewSession);
		} catch (PgkbException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PgkbException("Error retiring submission", ex);
		} finally {
			HibernateUtils.close(liveSession);
			HibernateUtils.close(previewSession);
		}
	}

	/**
	 * Updates history in its own session, then commits and closes that session.
	 *
	 * @param submission actual submission object
	 * @param submitter  actual user object
	 * @param type       event type
	 * @param data       resultant data from processing that are to be stored with the event (leave null if no extra data
	 *                   is to be stored)
	 * @throws PgkbException
	 */
	private void updateHistory(Submission submission, User submitter, SubmissionEventType type, String data) throws PgkbException {
		Session session = null;
		try {
			session = HibernateUtils.getSession();
			// Submission and user are reloaded so the event is attached to objects of this
			// session.
			Submission upSub = (Submission)session.load(DbSubmission.class, submission.getSubmissionId());
			User upUser = (User)session.load(DbUser.class, submitter.getUserId());
			// The event is also added to the caller's in-memory submission so its history shows
			// the event without a reload.
			submission.addHistory(updateHistory(session, upSub, upUser, type, null, data));
			HibernateUtils.commit(session);
		} finally {
			HibernateUtils.close(session);
		}
	}

	/**
	 * Updates history, but does not commit or close the session.
	 *
	 * @param session      working session
	 * @param submission   actual submission object
	 * @param submitter    actual user object
	 * @param type         event type
	 * @param eventTimestamp  timestamp for the event.  If null is passed, the current timestamp is used.
	 * @param data         resultant data from processing that are to be stored with the event (leave null if no extra data
	 *                     is to be stored)
	 * @throws PgkbException
	 */
	private SubmissionEvent updateHistory(Session session, Submission submission, User submitter, SubmissionEventType type,
	                                      Date eventTimestamp, String data) throws PgkbException {
		// Callers pass an explicit timestamp only to control ordering within the history.
		if (eventTimestamp == null) {
			eventTimestamp = new Date();
		}
		SubmissionEvent event = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
		event.setSubmitter(submitter);
		event.setType(type);
		event.setTimestamp(eventTimestamp);
		// Description and data type are set only when there is data. String.getBytes() uses the
		// platform default charset.
		if (data != null) {
			event.setDataDescription(getEventDataDescription(submission.getSubmissionId(), type));
			event.setDataType(SubmissionEventDataType.CHARACTER);
			event.setData(data.getBytes());
		}
		submission.addHistory(event);
		return event;
	}

	/**
	 * Create an appropriate description for a history event given the submission ID and type.
	 *
	 * @param submissionId submission ID
	 * @param type         history event type
	 * @return event description  ie "0000-warnings.txt"
	 */
	private String getEventDataDescription(String submissionId, SubmissionEventType type) {

		// Example: id "0000" with SUMMARIZED_ON_LIVE gives "0000-summarization_warnings.txt".
		StringBuilder descBuf = new StringBuilder(40).append(submissionId);
		switch (type) {
			case PASSED_CONTENT_VALIDATION_WITH_WARNINGS:
				descBuf.append("-warnings.txt");
				break;
			case FAILED_XML_VALIDATION:
				descBuf.append("-validation_errors.txt");
				break;
			case FAILED_CONTENT_VALIDATION:
				descBuf.append("-content_errors.txt");
				break;
			case UPLOADED_TO_PREVIEW:
				descBuf.append("-results.txt");
				break;
			case SUMMARIZED_ON_PREVIEW:
			case SUMMARIZED_ON_LIVE:
				descBuf.append("-summarization_warnings.txt");
				break;
			default:
				sf_logger.warn(submissionId + ": Unexpected data for " + type + " event");
				descBuf.append("-misc.txt");
				break;
		}
		return descBuf.toString();
	}

	/**
	 * Updates the last processed timestamp.
	 *
	 * @param submissionId submission ID
	 * @throws PgkbException
	 */
	private void updateProcessedTimestamp(String submissionId) throws PgkbException {
		Session session = null;
		try {
			session = HibernateUtils.getSession();
			// A state row must already exist (see prepareSubmission). uniqueResult returns null
			// for none, which fails on the next line, and throws if there is more than one.
			SubmissionProcessingState subProcState = (SubmissionProcessingState)session.createQuery(
					"from DbSubmissionProcessingState sps where sps.submissionId=?")
					.setString(0, submissionId)
					.uniqueResult();
			subProcState.setLastProcessedTimestamp(new Date());
			HibernateUtils.commit(session);
		} finally {
			HibernateUtils.close(session);
		}
	}

	/**
	 * Flags the submission as having an error.  This is done in its own session so we don't go through the
	 * complicated error handling nightmare that would come from trying to manage the processing state in addition to
	 * the normal errors raised.
	 *
	 * @param submissionId submission id
	 * @param t            throwable object describing the error
	 * @throws PgkbException
	 */
	private void updateProcessingState(String submissionId, Throwable t) throws PgkbException {
		sf_logger.error(submissionId + ": Problem processing submission", t);
		try {
			StringWriter stringWriter = new StringWriter();
			// For this exception only the message is stored; for anything else the full stack
			// trace is stored.
			if (t instanceof UnapprovedDependencyException) {
				stringWriter.write(t.getMessage());
			} else {
				t.printStackTrace(new PrintWriter(stringWriter));
			}
			updateProcessingState(submissionId, null, stringWriter.toString());
		} catch (PgkbException ex) {
			sf_logger.error(submissionId + ": Problem saving error to db", ex);
			System.out.println("Original problem:");
			t.printStackTrace();
			System.out.println("Error updating processing state:");
			ex.printStackTrace();
		}
	}

	/**
	 * Updates the processing state of the submission, so that it's not being updated by two processes at once.
	 *
	 * @param submissionId submission id
	 * @param procOp       operation
	 * @param errMsg       If the submission is being left "being processed" because of error, pass error message
	 * @throws PgkbException
	 */
	private void updateProcessingState(String submissionId, ProcessingOp procOp, String errMsg)
			throws PgkbException {

		Session session = null;
		try {
			session = HibernateUtils.getSession();
			// Same single-row precondition as updateProcessedTimestamp.
			SubmissionProcessingState subProcState = (SubmissionProcessingState)session.createQuery(
					"from DbSubmissionProcessingState sps where sps.submissionId=?")
					.setString(0, submissionId)
					.uniqueResult();
			// Every call overwrites processor, timestamp and notes, so a null errMsg clears any
			// earlier error note.
			subProcState.setProcessor(m_processorId);
			subProcState.setTimestamp(new Date());
			subProcState.setNotes(errMsg);
			if (procOp != null) {
				switch (procOp) {
					case START_WORK:
						subProcState.setBeingProcessed(true);
						break;
					case STOP_WORK_ALL:
					case STOP_WORK:
						subProcState.setBeingProcessed(false);
						subProcState.setNeedsProcessing(false);
						subProcState.setProcessor(null);
						break;
					case START_PREVIEW_SUMMARIZATION:
						subProcState.setBeingSummarizedOnPreview(true);
						break;
					case STOP_PREVIEW_SUMMARIZATION:
						// Both stop operations share one lastSummarizedTimestamp.
						subProcState.setLastSummarizedTimestamp(new Date());
						subProcState.setBeingSummarizedOnPreview(false);
						break;
					case START_LIVE_SUMMARIZATION:
						subProcState.setBeingSummarizedOnLive(true);
						break;
					case STOP_LIVE_SUMMARIZATION:
						subProcState.setLastSummarizedTimestamp(new Date());
						subProcState.setBeingSummarizedOnLive(false);
						break;
				}
			} else {
				subProcState.setBeingProcessed(false);
				subProcState.setBeingSummarizedOnPreview(false);
				subProcState.setBeingSummarizedOnLive(false);
			}
			HibernateUtils.commit(session);
		} finally {
			HibernateUtils.close(session);
		}
	}

	/**
	 * Creates a SubmissionContext instance.
	 *
	 * @return SubmissionContext
	 */
	private SubmissionContext createNewSubmissionContext() {
		return new SubmissionContext();
	}

	/**
	 * Prints list of message to writer.
	 *
	 * @param writer   PrintWriter
	 * @param messages list of message to be printed
	 */
	private void printMessages(PrintWriter writer, List<String> messages) {
		for (String msg : messages) {
			writer.println(msg);
		}
	}

	/**
	 * Prepares a submission that has been saved to the database such that it can
	 * be processed.
	 *
	 * @param session         Hibernate session to use
	 * @param submission      object to be processed
	 * @param needsProcessing should probably be true
	 * @throws PgkbException if there is a problem storing stuff in DB
	 */
	public static void prepareSubmission(Session session, Submission submission, boolean needsProcessing) throws PgkbException {

		// Creates a new state row. Call it only once per submission, because later lookups expect
		// a unique row.
		SubmissionProcessingState procState = HibernateUtils.newInstance(session, DbSubmissionProcessingState.class);
		procState.setSubmissionId(submission.getSubmissionId());
		procState.setTimestamp(new Date());
		procState.setLastProcessedTimestamp(new Date());
		procState.setNeedsProcessing(needsProcessing);
		session.save(procState);
	}

	/**
	 * Prepares a resubmission that has been saved to the database such that it can
	 * be processed.  If no processing state exists yet, it is created as for a new submission.
	 *
	 * @param session         Hibernate session to use
	 * @param submission      object to be processed
	 * @param needsProcessing should probably be true
	 * @throws PgkbException
	 */
	public static void prepareResubmission(Session session, Submission submission, boolean needsProcessing) throws PgkbException {
		// Uses list() rather than uniqueResult(), so no row is handled here and only the first row
		// is updated.
		List rez = session.createQuery("from DbSubmissionProcessingState procState where procState.submissionId=?")
				.setString(0, submission.getSubmissionId())
				.list();
		if (rez.isEmpty()) {
			prepareSubmission(session, submission, needsProcessing);
		} else {
			SubmissionProcessingState procState = (SubmissionProcessingState)rez.get(0);
			procState.setTimestamp(new Date());
			procState.setNeedsProcessing(needsProcessing);
			// Stale error notes are cleared only when no process currently holds the row, so a
			// running processor's claim is kept.
			if (!procState.isBeingProcessed() && procState.getNotes() != null) {
				procState.setNotes(null);
				procState.setProcessor(null);
			}
			session.update(procState);
		}
	}

	/**
	 * Creates an auto-uploaded submission, which includes submitted, uploaded to preview, and summarized on preview events.
	 * This method does not save anything to the DB.
	 *
	 * @param session   Hibernate session
	 * @param project   submission project
	 * @param submitter submitter
	 * @return auto-uploaded submission
	 * @throws PgkbException
	 */
	public static Submission createAutoUploadedSubmission(Session session, Project project, User submitter) throws PgkbException {
		Submission submission = HibernateUtils.newInstance(session, DbSubmission.class);
		submission.addProject(project);
		// Each event gets its own new Date(); timestamps may be equal to the millisecond, so order
		// depends on the order events are added.
		SubmissionEvent evt = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
		evt.setSubmitter(submitter);
		evt.setType(SubmissionEventType.SUBMITTED);
		evt.setTimestamp(new Date());
		submission.addHistory(evt);
		evt = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
		evt.setSubmitter(submitter);
		evt.setType(SubmissionEventType.UPLOADED_TO_PREVIEW);
		evt.setTimestamp(new Date());
		submission.addHistory(evt);
		evt = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
		evt.setSubmitter(submitter);
		evt.setType(SubmissionEventType.SUMMARIZED_ON_PREVIEW);
		evt.setTimestamp(new Date());
		submission.addHistory(evt);
		return submission;
	}

	/**
	 * Creates an auto-approved submission, which includes submitted, uploaded to preview, summarized on preview and
	 * approved events.  This method does not save anything to the DB.  The approver will be taken as the given submitter
	 * if he/she has approve privs; otherwise, it will be the principal investigator for the project (which MUST be defined).
	 *
	 *
	 * @param session   Hibernate session
	 * @param project   submission project
	 * @param submitter submitter
	 * @return auto-approved submission
	 * @throws PgkbException
	 */
	public static Submission createAutoApprovedSubmission(Session session, Project project, User submitter) throws PgkbException {
		boolean hasApprovePriv = UserUtils.hasApprovePrivilege(submitter, project);;
		// Fails before anything is built when no approver can be found.
		if (!hasApprovePriv && project.getPrincipalInvestigator() == null) {
			throw new PgkbException("Project '" + project.getNickname() + "' has no PI and submitter '" + submitter.getUserId() + "' has no approve privileges");
		}

		Submission submission = createAutoUploadedSubmission(session, project, submitter);
		SubmissionEvent evt = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
		if (hasApprovePriv) {
			evt.setSubmitter(submitter);
		} else {
			evt.setSubmitter(project.getPrincipalInvestigator());
		}
		evt.setType(SubmissionEventType.APPROVED);
		evt.setTimestamp(new Date());
		submission.addHistory(evt);
		return submission;
	}

	/**
	 * Creates an dramevel-approved submission, which includes submitted, uploaded to preview, summarized on preview
	 * and approved events.  This method does not save anything to the DB.
	 *
	 *
	 * @param session   Hibernate session
	 * @param project   submission project
	 * @param submitter submitter
	 * @return auto-approved submission
	 * @throws PgkbException
	 */
	public static Submission createDramevelApprovedSubmission(Session session, Project project, User submitter) throws PgkbException {
		Submission submission = createAutoUploadedSubmission(session, project, submitter);
		SubmissionEvent evt = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
		// The approver is always the user with id "dramevel", with no privilege check on the
		// submitter.
		evt.setSubmitter((User)session.load(DbUser.class, "dramevel"));
		evt.setType(SubmissionEventType.APPROVED);
		evt.setTimestamp(new Date());
		submission.addHistory(evt);
		return submission;
	}
}
