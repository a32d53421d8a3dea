package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;
import org.dramevel.util.DbUtils;
import org.dramevel.util.NameValuePair;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.webwork.ActionUtils;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the parent to all submission upload actions.
 *
 */
public abstract class AbstractUploadAction extends BasicAction implements HibernateAware, UserRequired, Parameterizable, Cancellable {

  //--------------------------------------------------------------------------
  //--Constants
  //--------------------------------------------------------------------------

  /** The name of the file form field. */
  public static final String FILE_PARAM = "dataFile";
  /** The name of the parameter that should be checked to determine whether this is only for Developers. */
  public static final String PARAM_DEV_ONLY = "isDevOnly";
  /** The name of the parameter to determine whether this action requires a title. */
  public static final String PARAM_TITLE_REQUIRED = "isTitleRequired";
  /** The name of the parameter to determine whether this action allows uploads in LIVE mode. */
  public static final String PARAM_OPEN_UPLOADS = "openUploads";

  //--------------------------------------------------------------------------
  //--Fields
  //--------------------------------------------------------------------------

  /** Core logger. */
  private static final Logger sf_logger = LoggerFactory.getLogger(AbstractUploadAction.class);

  /** The type of SubmissionType to create. */
  private SubmissionType m_submissionType;
  /** The ID of the Project being uploaded to. This will be used for Project-specific uploads. */
  private long m_projectId = -1;
  /** The title of the submission. */
  private String m_title;

  /** The original submission identifier. */
  private String m_submissionId;
  /**
   * Options for a dropdown list of existing submissions that can be replaced. The name is the
   * {@link DbSubmission#getSubmissionId()} and the value is a display label built from the latest matching
   * {@link DbSubmissionEvent}.
   */
  protected List<NameValuePair<Object>> m_existingSubmissions;

  /** What submission user are we pretending to be? */
  private String m_devSubmitUserId;
  /** What project are we submitting to? */
  private String m_devSubmitProjectNickname;
  /** What submission identifier did we retrieve? */
  private String m_devSubmitSubmissionId;
  /** The {@link DbProject} loaded up based on {@link #m_projectId}. This may be null. */
  private Project m_project;
  /** The {@link DbUser} loaded up based on {@link #m_devSubmitUserId}. This may be null. */
  private User m_devSubmitUser;
  /** The {@link DbProject} found among the roles of {@link #m_devSubmitUser} by {@link #m_devSubmitProjectNickname}. This may be null. */
  private Project m_devSubmitProject;
  /** The {@link DbSubmission} loaded up based on {@link #m_submissionId} or {@link #m_devSubmitSubmissionId}. This may be null. */
  private Submission m_submission;

  //--------------------------------------------------------------------------
  //--Setter/Getter
  //--------------------------------------------------------------------------

  public final void setSubmissionType(SubmissionType submissionType) {
    m_submissionType = submissionType;
  }

  public SubmissionType getSubmissionType() {
    return m_submissionType;
  }

  public long getProjectId() {
    return m_projectId;
  }

  public void setProjectId(long projectId) {
    m_projectId = projectId;
  }

  public String getTitle() {
    return m_title;
  }

  public void setTitle(String title) {
    // A blank title becomes null, so it counts as missing in
    // doBasicInputValidationWithoutSubmissionStatus.
    m_title = StringUtils.stripToNull(title);
  }

  Project getProject() {
    return m_project;
  }

  User getDevSubmitUser() {
    return m_devSubmitUser;
  }

  Project getDevSubmitProject() {
    return m_devSubmitProject;
  }

  public String getDevSubmitUserId() {
    return m_devSubmitUserId;
  }

  public void setDevSubmitUserId(String devSubmitUserId) {
    m_devSubmitUserId = StringUtils.stripToNull(devSubmitUserId);
  }

  public String getDevSubmitProjectNickname() {
    return m_devSubmitProjectNickname;
  }

  public void setDevSubmitProjectNickname(String devSubmitProjectNickname) {
    m_devSubmitProjectNickname = StringUtils.stripToNull(devSubmitProjectNickname);
  }

  public String getSubmissionId() {
    return m_submissionId;
  }

  public void setSubmissionId(String submissionId) {
    // Blank input becomes null, which the validation treats as no existing submission.
    m_submissionId = StringUtils.stripToNull(submissionId);
    // we use uppercase for submission Ids
    if (m_submissionId != null) {
      m_submissionId = m_submissionId.toUpperCase();
    }
  }

  public String getDevSubmitSubmissionId() {
    return m_devSubmitSubmissionId;
  }

  public void setDevSubmitSubmissionId(String devSubmitSubmissionId) {
    m_devSubmitSubmissionId = StringUtils.stripToNull(devSubmitSubmissionId);
  }

  public Submission getSubmission() {
    return m_submission;
  }

  void setSubmission(Submission submission) {
    m_submission = submission;
    // This keeps the ID in step with the submission; a null argument throws here.
    m_submissionId = submission.getSubmissionId();
  }

  /**
   * Determines if this action requires a Title parameter.
   *
   * @see #getTitle
   */
  boolean isTitleRequired() {
    // we only need to check this because the default is not true (boolean value)
    return Boolean.parseBoolean((String)getParams().get(PARAM_TITLE_REQUIRED));
  }

  //--------------------------------------------------------------------------
  //--Business Logic
  //--------------------------------------------------------------------------


  /**
   * Convenience method.
   */
  public File getDataFile() {
    return ActionUtils.getDataFile(FILE_PARAM);
  }

  /**
   * Returns a List of Object arrays where the first element is the {@link DbSubmission#getSubmissionId()} and the
   * second is the {@link DbSubmissionEvent#getTimestamp()}.
   */
  List getExistingSubmissionsData(Project project) throws PgkbException {
    // With no submission type set, submissions of every type are listed.
    if (m_submissionType == null) {
      return getHibernateSession().createQuery(
          "select "
              + "sub.submissionId, evt.timestamp, evt.dataDescription, sub.type, evt.type "
              + "from "
              + "DbSubmission sub join sub.projects as proj, "
              + "DbSubmissionEvent evt "
              + "where "
              + "sub.status in (?, ?, ?) and "
              + "proj.id = ? and "
              + "evt.parent.submissionId = sub.submissionId and "
              + "evt.type in (?, ?, ?, ?) "
              + "order by "
              + "evt.timestamp"
      ).setParameter(0, SubmissionStatus.PREPROCESSING)
          .setParameter(1, SubmissionStatus.PROCESSING)
          .setParameter(2, SubmissionStatus.AWAITING_APPROVAL)
          .setLong(3, project.getId())
          .setParameter(4, SubmissionEventType.SUBMITTED)
          .setParameter(5, SubmissionEventType.RESUBMITTED)
          .setParameter(6, SubmissionEventType.NON_XML_SUBMITTED)
          .setParameter(7, SubmissionEventType.NON_XML_RESUBMITTED)
          .list();
    }

    // The positional parameters are shifted by one compared with the untyped query, because index
    // 0 holds the submission type.
    return getHibernateSession().createQuery(
        "select "
            + "sub.submissionId, evt.timestamp, evt.dataDescription, sub.type, evt.type "
            + "from "
            + "DbSubmission sub join sub.projects as proj, "
            + "DbSubmissionEvent evt "
            + "where "
            + "sub.type = ? and "
            + "sub.status in (?, ?, ?) and "
            + "proj.id = ? and "
            + "evt.parent.submissionId = sub.submissionId and "
            + "evt.type in (?, ?, ?, ?) "
            + "order by "
            + "evt.timestamp"
    ).setParameter(0, m_submissionType)
        .setParameter(1, SubmissionStatus.PREPROCESSING)
        .setParameter(2, SubmissionStatus.PROCESSING)
        .setParameter(3, SubmissionStatus.AWAITING_APPROVAL)
        .setLong(4, project.getId())
        .setParameter(5, SubmissionEventType.SUBMITTED)
        .setParameter(6, SubmissionEventType.RESUBMITTED)
        .setParameter(7, SubmissionEventType.NON_XML_SUBMITTED)
        .setParameter(8, SubmissionEventType.NON_XML_RESUBMITTED)
        .list();
  }

  public List<NameValuePair<Object>> getExistingSubmissions() {
    if (m_existingSubmissions != null) {
      return m_existingSubmissions;
    }
    // The list is built once and cached; later calls return the same instance.
    m_existingSubmissions = Lists.newArrayList();

    NameValuePair<Object> nvp = new NameValuePair<>();
    nvp.setValue("New Submission");
    // The empty name maps back to a null submission ID through setSubmissionId, which means a new
    // submission.
    nvp.setName("");
    m_existingSubmissions.add(nvp);

    User user = getUser();
    if (user != null) {
      try {
        // this will order them by submission ID
        SortedMap<String, NameValuePair<Object>> subMap = Maps.newTreeMap();

        Map<String, SubmissionType> subTypeMap = Maps.newHashMap();

        // A submission linked to several of these projects comes back from more than one query.
        // subMap merges the rows by submission ID.
        SortedSet<Project> projects = UserUtils.hasEditPrivilege(user);

        for (Project project : projects) {
          List rez = getExistingSubmissionsData(project);
          processExistingSubmissions(rez, subMap, subTypeMap);
        }

        // If any query throws, this line is skipped and the list keeps only the "New Submission"
        // entry.
        cleanupExistingSubmissions(subMap, subTypeMap);

      } catch (PgkbException ex) {
        sf_logger.error("Error getting list of submissions", ex);
        addActionError(getText("err.default"));
      }
    }

    return m_existingSubmissions;
  }

  private void processExistingSubmissions(List rez, SortedMap<String, NameValuePair<Object>> subMap, Map<String, SubmissionType> subTypeMap) {
    for (Object obj : rez) {
      Object[] line = (Object[])obj;

      // The row columns follow the select order: 0 submissionId, 1 timestamp, 2 dataDescription, 3
      // submission type, 4 event type.
      String submissionId = (String)line[0];
      SubmissionType submissionType = (SubmissionType)line[3];
      SubmissionEventType eventType = (SubmissionEventType)line[4];

      // for types other than GENOTYPE and ATTACHMENT only the non-XML submission events count
      if (submissionType != SubmissionType.GENOTYPE && submissionType != SubmissionType.ATTACHMENT &&
          (eventType == SubmissionEventType.SUBMITTED || eventType == SubmissionEventType.RESUBMITTED)) {
        continue;
      }

      NameValuePair<Object> nvp = subMap.get(submissionId);
      if (nvp == null) {
        nvp = new NameValuePair<>();
        // Until cleanup runs, the name temporarily holds the event description and the value holds
        // its timestamp.
        nvp.setName((String)line[2]);
        nvp.setValue(line[1]);

        subMap.put(submissionId, nvp);

        if (subTypeMap != null) {
          // The type is recorded together with the subMap entry, so every subMap key has a type
          // when cleanup looks it up.
          subTypeMap.put(submissionId, submissionType);
        }

      } else {
        // The entry's value is still the raw Date at this point, because labels are built only in
        // cleanupExistingSubmissions. The latest event wins, and on equal timestamps the first row
        // seen is kept.
        if (((Date)line[1]).after((Date)nvp.getValue())) {
          // update existing entry
          nvp.setName((String)line[2]);
          nvp.setValue(line[1]);
        }
      }
    }
  }

  /**
   * Does the final mucking around after all the existing submissions have been retrieved.
   */
  private void cleanupExistingSubmissions(SortedMap<String, NameValuePair<Object>> subMap, Map<String, SubmissionType> subTypeMap) {
    if (subMap.isEmpty()) {
      return;
    }

    // getUser() is non-null here because the only caller runs inside the user != null branch.
    DateFormat simpleDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getUser().getLocale());
    for (String subId : subMap.keySet()) {
      NameValuePair<Object> nvp = subMap.get(subId);

      StringBuilder nameBuilder = new StringBuilder();
      nameBuilder.append(subId);
      if (nvp.getName() != null) {
        nameBuilder.append(": ").append(nvp.getName());
      }
      nameBuilder.append(" (");
      if (subTypeMap != null) {
        nameBuilder.append(subTypeMap.get(subId).getDisplayName()).append(" @ ");
      }
      nameBuilder.append(simpleDateFormat.format(nvp.getValue()))
          .append(")");

      // Name and value are swapped here, so the name becomes the submission ID and the value a
      // label of the form "<id>: <description> (<type> @ <short date/time>)".
      nvp.setValue(nameBuilder.toString());
      nvp.setName(subId);
      m_existingSubmissions.add(nvp);
    }
  }


  <T> T load(Class<T> clz, Serializable id, String fieldKey, String notFoundErrKey) {
    try {
      // On any failure the error is logged and recorded, either against fieldKey or, when fieldKey
      // is null, as an action error. The method then returns null.
      return clz.cast(getHibernateSession().load(clz, id));
    } catch (Exception ex) {
      sf_logger.error("Invalid Id", ex);
      if (fieldKey != null) {
        addFieldError(fieldKey, getText(notFoundErrKey));
      } else {
        addActionError(getText(notFoundErrKey));
      }
    }
    return null;
  }

  /**
   * All subclasses should call {@code super.validate()} if they override this method.
   */
  @Override
  public void validate() {
    if (!getSiteManager().isSubmissionEnabled()) {
      this.addActionError(getText("err.valid.disabled"));
    }

    // -1 means no project was given.
    if (m_projectId != -1) {
      m_project = load(DbProject.class, m_projectId, null, "err.projectId.invalid");
    }

    // check user privs - dev submissions require very special privs
    if (Boolean.parseBoolean((String)getParams().get(PARAM_DEV_ONLY))) {
      if (!UserUtils.hasPrivilege(getUser(), UserPrivilege.DRAMEVEL_DEV)) {
        addActionError(getText("err.privs"));
      }

    } else if (m_project != null) {
      if (!UserUtils.hasEditPrivilege(getUser(), m_project)) {
        addActionError(getText("err.privs"));
      }

    } else if (UserUtils.hasEditPrivilege(getUser()).isEmpty()) {
      addActionError(getText("err.privs"));
    }

    // When the parameter is absent, parseBoolean yields false, so uploads are refused on the live
    // schema.
    if (!Boolean.parseBoolean((String)getParams().get(PARAM_OPEN_UPLOADS))) {
      if (DbUtils.isLiveSchema(getHibernateSession())) {
        addActionError(getText("err.valid.mode.live"));
      }
    }

    // Only one way of naming an existing submission may be used per request.
    if (m_submissionId != null && m_devSubmitSubmissionId != null) {
      addFieldError("devSubmitSubmissionId", getText("submission.id.conflict.devSubmitSubmissionId"));
    }

    if (m_devSubmitSubmissionId != null && !isUserIsDeveloper()) {
      addActionError(getText("err.privs"));
    }
  }

  /**
   * Basic input validation that does not check the {@link DbSubmission} status. Used by
   * {@link #doBasicInputValidation()}.
   */
  void doBasicInputValidationWithoutSubmissionStatus() {
    // A title is needed only for a new submission, meaning neither submission ID is set.
    if (isTitleRequired() && getTitle() == null && m_submissionId == null && m_devSubmitSubmissionId == null) {
      addFieldError("title", getText("submission.title.required"));
    }

    try {
      // The regular submission ID takes precedence over the developer one.
      if (m_submissionId != null) {
        m_submission = load(DbSubmission.class, m_submissionId, "submissionId", "submission.id.invalid");

      } else if (m_devSubmitSubmissionId != null) {
        m_submission = load(DbSubmission.class, m_devSubmitSubmissionId, "devSubmitSubmissionId", "err.valid.devSubmitSubmissionId.invalid");

        // if m_submission is null this will fall apart
        if (m_submission == null) {
          // Nothing more is checked when the submission failed to load, so the impersonation
          // checks are skipped.
          return;
        }

        if (m_devSubmitUserId == null) {
          addFieldError("devSubmitUserId", getText("err.valid.devSubmitSubmissionId.userId.required"));
        }
        if (m_devSubmitProjectNickname == null) {
          addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitSubmissionId.projectNickname.required"));
        }
      }

      if (isUserIsDeveloper()) {
        if (m_devSubmitUserId != null) {
          if (m_devSubmitProjectNickname == null) {
            addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitProjectNickname.required"));

          } else {
            // this one may throw an error if the user is invalid
            try {
              m_devSubmitUser = (User)getHibernateSession().load(DbUser.class, m_devSubmitUserId);

              // if we're working an existing submission, we need to make sure they have priv. to edit it
              if (m_submission == null || UserUtils.hasEditPrivilege(m_devSubmitUser, m_submission.getProjects())) {

                for (UserRole role : m_devSubmitUser.getRoles()) {
                  // Nicknames match case-insensitively, and the first matching role wins.
                  if (role.getProject().getNickname().equalsIgnoreCase(m_devSubmitProjectNickname)) {
                    m_devSubmitProject = role.getProject();
                    break;
                  }
                }

                if (m_devSubmitProject != null) {
                  if (UserUtils.hasEditPrivilege(m_devSubmitUser, m_devSubmitProject)) {
                    // everything is awesome
                  } else {
                    addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitProjectNickname.userCannotSubmit"));
                  }

                } else {
                  addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitProjectNickname.userNotInProject"));
                }
              } else {
                addActionError(getText("err.privs"));
              }

            } catch (Exception ex) {
              addFieldError("devSubmitUserId", getText("err.valid.devSubmitUserId.invalid"));
            }
          }

        } else if (m_devSubmitProjectNickname != null && !getFieldErrors().containsKey("devSubmitUserId")) {
          addFieldError("devSubmitUserId", getText("err.valid.devSubmitUserId.required"));
        }
      }

    } catch (Exception ex) {
      addActionError(ex);
    }
  }

  /**
   * Basic input validation including the submission status checks, for child classes to call in addition to their
   * own validation checks.
   */
  void doBasicInputValidation() {
    doBasicInputValidationWithoutSubmissionStatus();

    if (m_submission != null) {
      if (m_submission.getStatus() == SubmissionStatus.APPROVED) {
        addActionError(getText("submission.id.invalid.approved"));
      }
      if (m_submission.getStatus() == SubmissionStatus.RETIRED) {
        // A retired submission gets a different message depending on whether it was replaced.
        if (SubmissionUtils.getReplacedByEvents(m_submission.getHistory()) != null) {
          addActionError(getText("submission.id.invalid.replaced"));
        } else {
          addActionError(getText("submission.id.invalid.retired"));
        }
      }
      if (m_submission.getStatus() == SubmissionStatus.DELETED) {
        addActionError(getText("submission.id.invalid.deleted"));
      }
    }
  }

  /**
   * This will update the history if a {@link SubmissionEventType#REJECTED} event needs to be created.
   * The new event timestamp will be modified if a REJECTED type event is created.
   */
  boolean addRejectEvent(SubmissionEvent newEvent) throws PgkbException {
    boolean needsProcessing = false;
    List<SubmissionEvent> rejectEvents = getRejectEvents(newEvent);

    if (!rejectEvents.isEmpty()) {
      // The result is true only when rejection events were created and none of them is
      // REJECTED_DATA_REMOVED. The new event itself is not added to the history here.
      needsProcessing = true;
      for (SubmissionEvent event : rejectEvents) {
        if (event.getType() == SubmissionEventType.REJECTED_DATA_REMOVED) {
          needsProcessing = false;
        }
        m_submission.addHistory(event);
      }
    }

    // The status always follows the new event's type, even when no rejection was needed.
    m_submission.setStatus(newEvent.getType().getStatus());
    return needsProcessing;
  }

  /**
   * Updates the event timestamp if an event needs to be created.
   *
   * @see #addRejectEvent(SubmissionEvent)
   */
  List<SubmissionEvent> getRejectEvents(SubmissionEvent newEvent) throws PgkbException {
    List<SubmissionEvent> rejectEvents = Lists.newArrayList();

    Date timestamp = newEvent.getTimestamp();

    // build up the rejection events if need be
    SubmissionEvent lastActionEvent = SubmissionUtils.getLastActionEvent(m_submission.getHistory());
    // Rejection events are built only once; if the last action already rejected the submission,
    // the list comes back empty and the new event's timestamp is left alone. The history must hold
    // an action event, because a null result here would throw.
    if (lastActionEvent.getType() != SubmissionEventType.REJECTED_DATA_REMOVED
        && lastActionEvent.getType() != SubmissionEventType.REJECTED) {

      // The submitter is the impersonated user when one is set, otherwise the logged-in user.
      SubmissionEvent rejectionEvent = HibernateUtils.newInstance(getHibernateSession(), DbSubmissionEvent.class);
      if (m_devSubmitUser == null) {
        rejectionEvent.setSubmitter(getUser());
      } else {
        rejectionEvent.setSubmitter(m_devSubmitUser);
      }
      rejectionEvent.setTimestamp(timestamp);
      rejectionEvent.setType(SubmissionEventType.REJECTED);
      rejectEvents.add(rejectionEvent);

      if (!SubmissionUtils.hasDataToRemove(getHibernateSession(), m_submission.getSubmissionId())) {

        SubmissionEvent removeEvent = HibernateUtils.newInstance(getHibernateSession(), DbSubmissionEvent.class);
        if (m_devSubmitUser == null) {
          removeEvent.setSubmitter(getUser());
        } else {
          removeEvent.setSubmitter(m_devSubmitUser);
        }
        // The data-removed event is placed 1 ms after the rejection so the two sort in that order;
        // with t = 10:00:00.000 it is stamped 10:00:00.001.
        removeEvent.setTimestamp(new Date(timestamp.getTime() + 1));
        removeEvent.setType(SubmissionEventType.REJECTED_DATA_REMOVED);
        rejectEvents.add(removeEvent);
      }

      // increment the actual event being triggered
      newEvent.setTimestamp(new Date(timestamp.getTime() + 60000)); // Add 60 seconds
    }
    return rejectEvents;
  }

  public String load() {
    // Loading only shows the input form.
    return INPUT;
  }
}
