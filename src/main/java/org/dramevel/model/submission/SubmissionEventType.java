/*
 * Fixed catalogue of submission event kinds, each carrying an id, short and display names, and
 * flags. The flags say whether a user starts the event, its connecting word for display, whether
 * it shows on live, whether it is downloadable, whether it carries warnings, a paired
 * SubmissionStatus and whether it can be auto-processed. Each constant registers itself with a
 * shared ExtendedEnumHelper while it is being constructed. The static lookup and listing methods
 * delegate to that helper.
 */
package org.dramevel.model.submission;

import java.util.Collection;

import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Submission event type.
 *
 */

public enum SubmissionEventType implements ExtendedEnum {
  /**
   * Positional arguments: id, shortName, displayName, isUserInitiated, userConnectionText,
   * isVisibleOnLive, isDownloadable, hasWarnings, status, autoProcess. So SUBMITTED is
   * user-initiated, shown with "by", visible on live, downloadable, without warnings, paired with
   * PROCESSING and auto-processable.
   */
  SUBMITTED(1, "submitted", "Submitted to DrameVel", true, "by", true, true, false,
      SubmissionStatus.PROCESSING, true),
  RESUBMITTED(2, "resubmitted", "Resubmitted to DrameVel", true, "by", true, true, false,
      SubmissionStatus.PROCESSING, true),
  NON_XML_SUBMITTED(3, "nonXmlFileSubmitted", "Non-XML file submitted to DrameVel", true, "by", true, true, false,
      SubmissionStatus.PREPROCESSING, false),
  NON_XML_RESUBMITTED(4, "nonXmlFileResubmitted", "Non-XML file resubmitted to DrameVel", true, "by", true, true, false,
      SubmissionStatus.PREPROCESSING, false),
  /**
   * Null status makes this an action event of false, since m_isActionEvent is derived from status
   * being present.
   */
  DATA(5, "data", "Generated data", false, null, false, true, false, null, false),
  FAILED_PREPROCESSING(6, "failedPreprocessing", "Failed preprocessing", false, null, false, false, true, null, false),
  PASSED_XML_VALIDATION(10, "passedXmlValidation", "Passed XML validation", false, null, false, false, false,
      SubmissionStatus.PROCESSING, true),
  FAILED_XML_VALIDATION(11, "failedXmlValidation", "Failed XML validation", false, null, false, false, true,
      SubmissionStatus.PROCESSING, false),
  PASSED_CONTENT_VALIDATION(12, "passedContentValidation", "Passed content validation", false, null, false, false, false,
      SubmissionStatus.PROCESSING, true),
  FAILED_CONTENT_VALIDATION(13, "failedContentValidation", "Failed content validation", false, null, false, false, true,
      SubmissionStatus.PROCESSING, false),
  // TODO: is passed content validation with warnings used?
  PASSED_CONTENT_VALIDATION_WITH_WARNINGS(14, "passedContentValidationWithWarnings", "Passed content validation with warnings", false, null, false, false, true,
      SubmissionStatus.PROCESSING, false),
  ACCEPTED_CONTENT_WARNINGS(15, "warningsAccepted", "Warnings accepted", true, " by ", false, false, false,
      SubmissionStatus.PROCESSING, true),
  REVIEW_FAILED(17, "failedReview", "Failed curator review", false, null, false, false, true,
      SubmissionStatus.PREPROCESSING, false),
  REVIEW_PASSED(18, "passedReview", "Passed curator review", false, null, false, false, false,
      SubmissionStatus.PREPROCESSING, false),
  UPLOADED_TO_PREVIEW(20, "uploadedToPreview", "Uploaded to preview.dramevel.org", false, null, false, false, false,
      SubmissionStatus.PROCESSING, true),
  SUMMARIZED_ON_PREVIEW(21, "summarizedForPreview", "Summarized for preview.dramevel.org", false, null, false, false, true,
      SubmissionStatus.AWAITING_APPROVAL, false),
  REJECTED(25, "rejected", "Submission rejected", true, "by", false, false, false,
      SubmissionStatus.PROCESSING, true),
  REJECTED_DATA_REMOVED(26, "removedRejectedData", "Removed rejected data", false, null, false, false, true,
      SubmissionStatus.PROCESSING, false),
  REJECTION_FAILED(27, "rejectionFailed", "Rejection failed", false, null, false, false, true,
      SubmissionStatus.PROCESSING, false),
  DELETED(28, "deleted", "Deleted", true, "by", true, false, false,
      SubmissionStatus.DELETED, false),
  APPROVED(30, "approved", "Data approved", true, "by", true, false, false,
      SubmissionStatus.PROCESSING, true),
  UPLOADED_TO_LIVE(40, "uploadedToWWW", "Uploaded to www.dramevel.org", false, null, false, false, false,
      SubmissionStatus.PROCESSING, true),
  SUMMARIZED_ON_LIVE(41, "summarizedForWww", "Summarized for www.dramevel.org", false, null, false, false, true,
      SubmissionStatus.APPROVED, false),
  /**
   * Display name is null, so getDisplayName and toString fall back to the short name "Demoted".
   */
  DEMOTED(43, "Demoted", null, false, null, false, false, false, SubmissionStatus.PROCESSING, false),
  RETIRED(44, "Retired", "Retired", true, "by", true, false, false,
      SubmissionStatus.PROCESSING, true),
  RETIRED_DATA_REMOVED(45, "removedRetiredData", "Removed retired data", false, null, false, false, true,
      SubmissionStatus.RETIRED, false),
  RETIREMENT_FAILED(46, "retirementFailed", "Retirement failed", true, null, true, false, true,
      SubmissionStatus.PROCESSING, true),
  REPLACED_BY(47, "replaced", "Replaced with", true, null, true, false, false,
      null, false),
  REPLACES(48, "replaces", "Replaces", true, null, true, false, false, null, false),
  PUBLISHED(50, "published", "Published", true, null, true, false, false, null, false),
  COMMENT(51, "comment", "Comment", true, "from", false, false, false, null, false),
  EMAIL(52, "email", "E-Mail", true, "from", false, false, false, null, false);

  /**
   * No initializer on purpose: enum constants are built before other static initializers run, so
   * an initializer here would reset the helper after every constant had registered.
   */
  private static ExtendedEnumHelper<SubmissionEventType> s_extendedEnumHelper;

  private int m_id;
  private String m_shortName;
  private String m_displayName;
  private boolean m_isUserInitiated;
  private String m_userConnectionText;
  /**
   * Not a constructor argument; it is true exactly when the constant has a non-null status.
   */
  private boolean m_isActionEvent;
  private boolean m_isVisibleOnLive;
  private boolean m_isDownloadable;
  private boolean m_hasWarnings;
  private SubmissionStatus m_status;
  private boolean m_isAutoProcessable;



  /**
   * The ids are not contiguous (for example 6 then 10, 18 then 20), so code must use getId and
   * never ordinal() for stored values.
   */
  private SubmissionEventType(int id, String shortName, String displayName, boolean isUserInitiated,
                              String userConnectionText, boolean isVisibleOnLive,
                              boolean isDownloadable, boolean hasWarnings, SubmissionStatus status, boolean autoProcess) {
    m_id = id;
    m_shortName = shortName;
    m_displayName = displayName;
    m_isUserInitiated = isUserInitiated;
    m_userConnectionText = userConnectionText;
    m_isVisibleOnLive = isVisibleOnLive;
    m_isDownloadable = isDownloadable;
    m_hasWarnings = hasWarnings;
    m_isActionEvent = status != null;
    m_status = status;
    m_isAutoProcessable = autoProcess;
    // Registration happens inside the constructor, which is why the helper must already exist or
    // be created here.
    init();
  }

  private synchronized void init() {
    // The first constant constructed creates the helper, and every later one reuses it.
    if (s_extendedEnumHelper == null) {
      s_extendedEnumHelper = new ExtendedEnumHelper<>();
    }
    s_extendedEnumHelper.add(this, m_id, m_shortName, m_displayName);
  }


  @Override
  public int getId() {
    return m_id;
  }

  @Override
  public String getShortName() {
    return m_shortName;
  }

  @Override
  public String getDisplayName() {
    // Prefers the display name and falls back to the short name when none was given.
    if (m_displayName != null) {
      return m_displayName;
    } else {
      return m_shortName;
    }
  }

  public boolean isUserInitiated() {
    return m_isUserInitiated;
  }

  public String getUserConnectionText() {
    return m_userConnectionText;
  }

  public boolean isActionEvent() {
    return m_isActionEvent;
  }

  public boolean isVisibleOnLive() {
    return m_isVisibleOnLive;
  }

  public boolean isDownloadable() {
    return m_isDownloadable;
  }

  public boolean getHasWarnings() {
    return m_hasWarnings;
  }

  public SubmissionStatus getStatus() {
    return m_status;
  }

  public boolean isAutoProcessable() {
    return m_isAutoProcessable;
  }

  /**
   * Look-ups by id or name go through the helper filled during construction, so they see all
   * constants once the enum class is initialized.
   */
  public static SubmissionEventType lookupById(int id) {
    return s_extendedEnumHelper.lookupById(id);
  }

  public static SubmissionEventType lookupByName(String text) {
    return s_extendedEnumHelper.lookupByName(text);
  }

  public static Collection<SubmissionEventType> getAllSortedById() {
    return s_extendedEnumHelper.getAllSortedById();
  }

  public static Collection<SubmissionEventType> getAllSortedByName() {
    return s_extendedEnumHelper.getAllSortedByName();
  }

  @Override
  public final String toString() {
    return getDisplayName();
  }
}
