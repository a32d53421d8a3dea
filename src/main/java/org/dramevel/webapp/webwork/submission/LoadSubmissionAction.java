/*
 * Builds everything the single-submission page shows and permits. prepare() loads the submission's
 * processing-state row, picks key events from its history, works out the user's edit and approve
 * rights and the flags that decide which actions the page offers, and then sets a display status.
 * execute() then decides whether the current user may see the page at all. Through Preparable the
 * framework calls prepare() before execute(). The getters and execute() read fields that prepare()
 * sets, so they are only meaningful after it has run on a non-null submission.
 */
package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Sets;
import com.opensymphony.xwork.Preparable;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.Global;
import org.dramevel.api.submission.SubmissionProcessingState;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadSubmissionAction extends AbstractLoadSubmissionAction implements Preparable {
  private static final Logger sf_logger = LoggerFactory.getLogger(LoadSubmissionAction.class);
  private SubmissionProcessingState m_processingState;
  private SubmissionEvent m_lastActionEvent;
  private SubmissionEvent m_lastSubmitEvent;
  private SubmissionEvent m_lastNonXmlSubmitEvent;
  private SubmissionEvent m_lastUploadToPreviewEvent;
  private String m_displayStatus;
  private boolean m_canEdit;
  private boolean m_canApprove;
  private boolean m_isPending;
  private boolean m_hasWarnings;
  private boolean m_isRejectable;
  private boolean m_isDeleteable;
  private boolean m_isUnapprovable;
  private boolean m_isRetirable;
  private boolean m_isReplaceable;
  private boolean m_isDataVisible;
  private boolean m_canHavePublications;
  /**
   * Filled only for RETIRED submissions, with the note of each replaced-by event, which holds the
   * id of the replacing submission.
   */
  private Set<String> m_visibleReplacementSubmissionIds = Sets.newHashSet();


  /**
   * Returns the processing details for the current submission, or null if none were found.
   */
  public SubmissionProcessingState getProcessingState() {
    return m_processingState;
  }

  public SubmissionEvent getLastNonXmlSubmitEvent() {
    return m_lastNonXmlSubmitEvent;
  }

  public SubmissionEvent getLastSubmitEvent() {
    return m_lastSubmitEvent;
  }

  public SubmissionEvent getLastActionEvent() {
    return m_lastActionEvent;
  }

  public SubmissionEvent getLastUploadToPreviewEvent() {
    return m_lastUploadToPreviewEvent;
  }

  public String getDisplayStatus() {
    return m_displayStatus;
  }

  /**
   * Given a SubmissionEvent, returns a display name for the type of its data file,
   * looked up by file extension, falling back to "XML" or "File".
   */
  public String getFileType(SubmissionEvent event) {
    // The lookup key is built from the lowercased extension with its dot, so "Report.PDF" gives
    // "mime.pdf.name". A getText result equal to the key itself is treated as a missing message
    // and falls through to the defaults below.
    String filename = event.getDataDescription();
    if (StringUtils.isNotEmpty(filename)) {

      filename = filename.toLowerCase();
      int idx = filename.lastIndexOf(".");
      if (idx != -1) {
        String key = "mime" + filename.substring(idx) + ".name";
        String rez = getText(key);
        if (!rez.equals(key)) {
          return rez;
        }
      }
    }

    // Reached when there is no description, no extension or no message. Submit and resubmit events
    // are labelled XML and every other event type is labelled File.
    if (event.getType() == SubmissionEventType.SUBMITTED ||
        event.getType() == SubmissionEventType.RESUBMITTED) {
      return "XML";
    }
    else {
      return "File";
    }
  }

  public boolean canEdit() {
    return m_canEdit;
  }

  public boolean canApprove() {
    return m_canApprove;
  }

  public boolean isPending() {
    return m_isPending;
  }

  public boolean hasWarnings() {
    return m_hasWarnings;
  }

  public boolean isInError() {
    // Unlike most flags, this one and isApprovable() read the live status rather than a value
    // computed in prepare().
    return getObject().getStatus() == SubmissionStatus.ERROR;
  }

  public boolean isApprovable() {
    return getObject().getStatus() == SubmissionStatus.AWAITING_APPROVAL;
  }

  public boolean isRejectable() {
    return m_isRejectable;
  }

  public boolean isDeleteable() {
    return m_isDeleteable;
  }

  public boolean isUnapprovable() {
    return m_isUnapprovable;
  }

  public boolean isRetirable() {
    return m_isRetirable;
  }

  public boolean isReplaceable() {
    return m_isReplaceable;
  }

  public boolean isDataVisible() {
    return m_isDataVisible;
  }

  public boolean isCanHavePublications() {
    return m_canHavePublications;
  }

  public boolean isEventMessageAvailable() {
    // Depends on m_lastActionEvent from prepare(). It is true only for the two validation-failure
    // types and for a pass with warnings.
    SubmissionEventType evtType = m_lastActionEvent.getType();
    return evtType == SubmissionEventType.FAILED_XML_VALIDATION ||
           evtType == SubmissionEventType.FAILED_CONTENT_VALIDATION ||
           evtType == SubmissionEventType.PASSED_CONTENT_VALIDATION_WITH_WARNINGS;
  }

  public boolean isCommentable() {
    // Comments need the edit privilege and are turned off whenever Global defaults to the live
    // schema.
    return m_canEdit && !Global.isDefaultToLiveSchema();
  }

  public Set<String> getVisibleReplacementSubmissionIds() {
    return m_visibleReplacementSubmissionIds;
  }


  public void prepare() {
    Submission sub = getObject();
    // With no submission, prepare() leaves every flag false and every event null, and execute()
    // answers 404.
    if (sub == null) {
      return;
    }
    setRedirect("/views/loadSubmission.action?objId=" + sub.getSubmissionId());

    // Positional-parameter query on the submission id. Only the first row is used if several
    // match.
    List rez = getHibernateSession().createQuery("from DbSubmissionProcessingState ps where ps.submissionId=?")
                    .setString(0, sub.getSubmissionId()).list();
    // A missing state row is logged and reported as an action error, but preparation goes on with
    // m_processingState left null.
    if (rez.isEmpty()) {
      addActionError(getText("err.default"));
      sf_logger.error("Missing SubmissionProcessingState for " + sub.getSubmissionId());
    }
    else {
      m_processingState = (SubmissionProcessingState)rez.get(0);
    }


    m_lastNonXmlSubmitEvent = SubmissionUtils.getLastNonXmlSubmitEvent(sub.getHistory());
    m_lastSubmitEvent = SubmissionUtils.getLastSubmitEvent(sub.getHistory());
    m_lastActionEvent = SubmissionUtils.getLastActionEvent(sub.getHistory());
    // The preview-upload event is kept only once the last action has reached preview or a later
    // stage. Even then it is dropped if it has no data description, so the page shows no preview
    // file for it.
    if (m_lastActionEvent.getType() == SubmissionEventType.UPLOADED_TO_PREVIEW ||
        m_lastActionEvent.getType() == SubmissionEventType.SUMMARIZED_ON_PREVIEW ||
        m_lastActionEvent.getType() == SubmissionEventType.APPROVED ||
        m_lastActionEvent.getType() == SubmissionEventType.UPLOADED_TO_LIVE ||
        m_lastActionEvent.getType() == SubmissionEventType.SUMMARIZED_ON_LIVE) {

      m_lastUploadToPreviewEvent = SubmissionUtils.getLastUploadToPreviewEvent(sub.getHistory());
      if (m_lastUploadToPreviewEvent != null && m_lastUploadToPreviewEvent.getDataDescription() == null) {
        m_lastUploadToPreviewEvent = null;
      }
    }
    else {
      m_lastUploadToPreviewEvent = null;
    }


    // Anonymous users keep the false defaults for edit and approve.
    if (getUser() != null) {
      m_canEdit = UserUtils.hasEditPrivilege(getUser(), sub.getProjects());
      m_canApprove = UserUtils.hasApprovePrivilege(getUser(), sub.getProjects());
    }

    // Every status-dependent flag starts false, so each branch below only needs to set the flags
    // it grants.
    m_isPending = false;
    m_hasWarnings = false;
    m_isRejectable = false;
    m_isDeleteable = false;
    m_isUnapprovable = false;
    m_isRetirable = false;
    m_isReplaceable = false;
    m_isDataVisible = false;
    // Pending statuses start out rejectable, and the last action event then refines that.
    if (sub.getStatus() == SubmissionStatus.ERROR ||
        sub.getStatus() == SubmissionStatus.PREPROCESSING ||
        sub.getStatus() == SubmissionStatus.PROCESSING ||
        sub.getStatus() == SubmissionStatus.AWAITING_APPROVAL) {

      m_isPending = true;
      m_isRejectable = true;

      SubmissionEventType lastType = m_lastActionEvent.getType();
      // The cases fall through on purpose. For example, with a last action of APPROVED:
      // unapprovable becomes true, then the live cases set data visible and retirable, then
      // RETIRED clears rejectable. REJECTED_DATA_REMOVED likewise adds deleteable before REJECTED
      // clears rejectable. Event types not listed leave the submission rejectable.
      switch (lastType) {
        case PASSED_CONTENT_VALIDATION_WITH_WARNINGS:
          m_hasWarnings = true;
          break;

        case REJECTED_DATA_REMOVED:
          m_isDeleteable = true;
        case REJECTED:
          m_isRejectable = false;
          break;
        case APPROVED:
          m_isUnapprovable = true;
        case UPLOADED_TO_LIVE:
        case SUMMARIZED_ON_LIVE:
          m_isRejectable = false;
          m_isDataVisible = true;
          m_isRetirable = true;
        case RETIRED:
          m_isRejectable = false;
          break;

        case UPLOADED_TO_PREVIEW:
        case SUMMARIZED_ON_PREVIEW:
          m_isDataVisible = true;
          break;
      }
    }
    else if (sub.getStatus() == SubmissionStatus.APPROVED) {
      // An approved submission is always data-visible and retirable, whatever its history.
      m_isDataVisible = true;
      m_isRetirable = true;
    }
    else if (sub.getStatus() == SubmissionStatus.RETIRED) {
      // Retired submissions can be replaced. The notes of their replaced-by events are collected
      // as replacement ids.
      m_isReplaceable = true;

      Set<SubmissionEvent> events = SubmissionUtils.getReplacedByEvents(sub.getHistory());
      if (events != null && !events.isEmpty()) {
        // Under the live-schema default only approved replacements are listed. Ids that fail to
        // load are logged and skipped rather than aborting the page.
        if (Global.isDefaultToLiveSchema()) {
          Session session = getHibernateSession();
          for (SubmissionEvent event : events) {
            Submission replacementSub = (Submission)session.get(DbSubmission.class, event.getNote());
            if (replacementSub == null) {
              logError("Could not load submission (" + event.getNote() + ").", null, true);
              continue;
            }
            if (replacementSub.getStatus() == SubmissionStatus.APPROVED) {
              m_visibleReplacementSubmissionIds.add(event.getNote());
            }
          }
        }
        else {
          for (SubmissionEvent event : events) {
            m_visibleReplacementSubmissionIds.add(event.getNote());
          }
        }
      }
    }


    SubmissionType subType = sub.getType();
    // Only the four data types may carry publications. ATTACHMENT also makes its data visible and
    // then falls into default.
    switch (subType) {
      case DATASET:
      case GENOTYPE:
      case PHENOTYPE:
      case SNP_ARRAY:
        m_canHavePublications = true;
        break;
      case ATTACHMENT:
        m_isDataVisible = true;
      default:
        m_canHavePublications = false;
        break;
    }


    // The message key is "status.<shortName>", with ".rejected" appended when the last action was
    // a rejection, so a rejected submission gets its own label.
    StringBuilder statusKeyBuilder = new StringBuilder()
                      .append("status.").append(sub.getStatus().getShortName());

    if (m_lastActionEvent.getType() == SubmissionEventType.REJECTED) {
      statusKeyBuilder.append(".rejected");
    }
    m_displayStatus = getText(statusKeyBuilder.toString());

    // Exposed as request attributes as well, so views can read them without going through the
    // action.
    setRequestAttribute("processingState", m_processingState);
    setRequestAttribute("lastActionEvent", m_lastActionEvent);

  }


  /**
   * Submissions that are not yet pending or in error are shown to anyone. Pending ones need a
   * signed-in user who can edit, belongs to one of the projects, has full submission access, or
   * has PGRN access and at least one PGRN-member project.
   */
  public String execute() {
    Submission submission = getObject();
    if (submission == null) {
      // Result names such as "404" and "signIn" must match the action's configured results.
      return "404";
    }

    final SubmissionStatus status = submission.getStatus();
    // m_canEdit is determined in prepare()
    if (status == SubmissionStatus.PREPROCESSING ||
        status == SubmissionStatus.PROCESSING ||
        status == SubmissionStatus.AWAITING_APPROVAL ||
        status == SubmissionStatus.ERROR) {
      if (getUser() == null) {
        return "signIn";
      }

      if (!m_canEdit) {
        boolean hasPriv = false;

        if (UserUtils.isInProject(getUser(), submission.getProjects())) {
          hasPriv = true;
        }
        else if (UserUtils.hasPrivilege(getUser(), UserPrivilege.FULL_SUBMISSION_ACCESS)) {
          hasPriv = true;
        }
        // special case for PGRN
        else if (UserUtils.hasPrivilege(getUser(), UserPrivilege.PGRN_SUBMISSION_ACCESS)) {
          for (Project project : submission.getProjects()) {
            if (project.isPgrnMember()) {
              hasPriv = true;
              break;
            }
          }
        }

        if (!hasPriv) {
          return "insufficientPrivileges";
        }
      }
    }

    return SUCCESS;
  }
}
