package org.dramevel.webapp.webwork.submission;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opensymphony.xwork.config.entities.Parameterizable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.dramevel.api.pathway.Pathway;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventDataType;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;
import org.dramevel.pathvisio.GpmlToBiopax3;
import org.dramevel.submission.SubmissionManager;
import org.dramevel.util.DbUtils;
import org.dramevel.util.NameValuePair;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.webwork.ActionUtils;
import org.dramevel.xml.biopax.level3.Level3ImporterPgkb;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upload a Pathway (GPML file).
 */
public class UploadPathwayAction extends BasicAction implements HibernateAware, UserRequired, Parameterizable, Cancellable {

  public static final String FILE_PARAM = "dataFile";
  public static final String PARAM_DEV_ONLY = "isDevOnly";
  public static final String PARAM_TITLE_REQUIRED = "isTitleRequired";
  public static final String PARAM_OPEN_UPLOADS = "openUploads";
  private static final Logger sf_logger = LoggerFactory.getLogger(UploadPathwayAction.class);
  private SubmissionType m_submissionType;
  private long m_projectId = -1;
  private String m_title;
  /**
   * List&lt;NameValuePair&lt;Object>>
   */
  protected List<NameValuePair<Object>> m_existingSubmissions;
  private String m_submissionId;
  private String m_devSubmitUserId;
  private String m_devSubmitProjectNickname;
  private String m_devSubmitSubmissionId;
  private Project m_project;
  private User m_devSubmitUser;
  private Project m_devSubmitProject;
  private Submission m_submission;

  /**
   * Type of pathway that is being uploaded
   */
  public final void setSubmissionType(SubmissionType submissionType) {
    m_submissionType = submissionType;
  }

  public SubmissionType getSubmissionType() {
    return m_submissionType;
  }

  /** By default this is -1 (unknown).
   */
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

  /** Developers may specify the user id under which to submit */
  public String getDevSubmitUserId() {
    return m_devSubmitUserId;
  }

  public void setDevSubmitUserId(String devSubmitUserId) {
    m_devSubmitUserId = StringUtils.stripToNull(devSubmitUserId);
  }

  /** Developers provide the project under which to submit */
  public String getDevSubmitProjectNickname() {
    return m_devSubmitProjectNickname;
  }

  public void setDevSubmitProjectNickname(String devSubmitProjectNickname) {
    m_devSubmitProjectNickname = StringUtils.stripToNull(devSubmitProjectNickname);
  }

  /** String representation of the submission id being changed. If not provided a new one will be generated.
   */
  public String getSubmissionId() {
    return m_submissionId;
  }

  public void setSubmissionId(String submissionId) {
    m_submissionId = StringUtils.stripToNull(submissionId);
    // Blank input has become null, meaning a new submission; otherwise the id is upper-cased
    // before any lookup.
    if (m_submissionId != null) {
      m_submissionId = m_submissionId.toUpperCase();
    }
  }

  /** "Special Developer" option for resubmitting a pathway under an id regardless of the pathway ownership.
   */
  public String getDevSubmitSubmissionId() {
    return m_devSubmitSubmissionId;
  }

  public void setDevSubmitSubmissionId(String devSubmitSubmissionId) {
    m_devSubmitSubmissionId = StringUtils.stripToNull(devSubmitSubmissionId);
  }

  public Submission getSubmission() {
    return m_submission;
  }

  /**
   * Also overwrites the submission id with the stored one, so getSubmissionId returns the saved
   * submission's id from here on; the argument must not be null.
   */
  void setSubmission(Submission submission) {
    m_submission = submission;
    m_submissionId = submission.getSubmissionId();
  }

  @SuppressWarnings({"unchecked"})
  boolean isTitleRequired() {
    // A missing parameter parses as false, so a title is only required when the parameter reads
    // "true" in any case; parameter values must be Strings or the cast fails.
    return Boolean.parseBoolean((String) getParams().get(PARAM_TITLE_REQUIRED));
  }

  public File getDataFile() {
    return ActionUtils.getDataFile(FILE_PARAM);
  }

  @SuppressWarnings({"unchecked"})
  List getExistingSubmissionsData(Project project) throws PgkbException {
    // Returns one row per event of each matching submission. The positional parameters must stay
    // in the order of the "?" marks: five statuses, project id, type, then the external flag, so
    // only non-external pathways are listed.
    return getHibernateSession()
        .createQuery("select sub.submissionId, evt.timestamp, evt.dataDescription, sub.type, evt.type, obj.name, obj.accessionId from DbSubmission sub join sub.projects as proj, DbSubmissionEvent evt, DbAccessionObject obj join obj.submissionRecords sub2, DbPathway pwy where sub.status in (?, ?, ?, ?, ?) and proj.id = ? and evt.parent.submissionId = sub.submissionId and sub.type = ? and sub.submissionId = sub2.submissionId and pwy.id = obj.accessionId and pwy.external = ? order by obj.name")
        .setParameter(0, SubmissionStatus.PREPROCESSING).setParameter(1, SubmissionStatus.PROCESSING)
        .setParameter(2, SubmissionStatus.AWAITING_APPROVAL).setParameter(3, SubmissionStatus.APPROVED)
        .setParameter(4, SubmissionStatus.ERROR).setLong(5, project.getId())
        .setParameter(6, SubmissionType.PATHWAY)
        .setBoolean(7, Boolean.FALSE)
        .list();
  }

  /** Get all submissions of this type that are in progress and can be resubmitted
   *
   * @return a list of all submissions in progress that are of this submission type
   */
  public List<NameValuePair<Object>> getExistingSubmissions() {
    // The list is built once per action and reused on later calls.
    if (m_existingSubmissions != null) {
      return m_existingSubmissions;
    }

    // create the list
    m_existingSubmissions = Lists.newArrayList();
    // The first entry has an empty name, standing for a new submission rather than an existing id.
    NameValuePair<Object> nvp = new NameValuePair<>();
    nvp.setValue("New Submission");
    nvp.setName("");
    m_existingSubmissions.add(nvp);

    // check if the user has not logged in
    User user = getUser();
    if (user == null) {
      return m_existingSubmissions;
    }

    try {
      // this maps names to submission ids, sorted by name
      SortedMap<String, String> nameSubIdMap = Maps.newTreeMap();
      // this maps id -> NameValuePair with name = description, value - date
      SortedMap<String, NameValuePair<Object>> subMap = Maps.newTreeMap();
      Map<String, SubmissionType> subTypeMap = Maps.newHashMap();
      Map<String, String> subPathwayMap = Maps.newHashMap();

      // get all existing submissions in the projects the user can edit
      SortedSet<Project> projects = UserUtils.hasEditPrivilege(user);
      for (Project project : projects) {
        // Submissions from every editable project are merged into the same maps, so a submission
        // in several projects is listed once.
        List subList = getExistingSubmissionsData(project);
        processExistingSubmissions(subList, nameSubIdMap, subMap, subTypeMap, subPathwayMap);
      }

      // populate the list
      cleanupExistingSubmissions(nameSubIdMap, subMap, subTypeMap, subPathwayMap);

    } catch (PgkbException ex) {
      // A database error is reported, and the returned list holds whatever was added before it.
      addActionError(ex);
    }

    return m_existingSubmissions;
  }

  <T> T load(Class<T> clz, Serializable id, String fieldKey, String notFoundErrKey) {
    // Any failure to load becomes null plus an error message, under the given field if one is
    // named, otherwise as an action error.
    try {
      return clz.cast(getHibernateSession().load(clz, id));
    } catch (Exception ex) {
      sf_logger.error("Invalid Id", ex);
      if (fieldKey != null) {
        addFieldError(fieldKey, getText(notFoundErrKey));
      } else {
        addActionError(getText(notFoundErrKey));
      }
      return null;
    }
  }

  @Override
  public void validate() {

    // check that the submission site is not closed
    if (!getSiteManager().isSubmissionEnabled()) {
      addActionError(getText("err.valid.disabled"));
    }

    // find the chosen project for submission
    if (m_projectId != -1) {
      // -1 means no project was chosen.
      m_project = load(DbProject.class, m_projectId, null, "err.projectId.invalid");
    }

    // only developers may upload in dev mode
    if (Boolean.parseBoolean((String) getParams().get(PARAM_DEV_ONLY))) {
      // In dev-only mode the developer privilege replaces the project edit checks below.
      if (!UserUtils.hasPrivilege(getUser(), UserPrivilege.DRAMEVEL_DEV)) {
        addActionError(getText("err.privs"));
      }
    } else {
      // a project has been provided
      if (m_project != null) {
        // the user must have edit access to the project
        if (!UserUtils.hasEditPrivilege(getUser(), m_project)) {
          addActionError(getText("err.privs"));
        }
      } else {
        // the user must have some edit access
        if (UserUtils.hasEditPrivilege(getUser()).isEmpty()) {
          addActionError(getText("err.privs"));
        }
      }
    }

    // uploads against a live schema are only allowed when open uploads are enabled
    if (!Boolean.parseBoolean((String) getParams().get(PARAM_OPEN_UPLOADS)) && DbUtils.isLiveSchema(getHibernateSession())) {
      addActionError(getText("err.valid.mode.live"));
    }

    if (m_submissionId != null && m_devSubmitSubmissionId != null) {
      addFieldError("devSubmitSubmissionId", getText("submission.id.conflict.devSubmitSubmissionId"));
    }

    if (m_devSubmitSubmissionId != null && !isUserIsDeveloper()) {
      addActionError(getText("err.privs"));
    }
  }

  void doBasicInputValidationWithoutSubmissionStatus() {

    // check for a title if the submission requires it
    if (isTitleRequired() && getTitle() == null && m_submissionId == null && m_devSubmitSubmissionId == null) {
      // A title is only demanded when neither kind of submission id was given, that is, for a new
      // submission.
      addFieldError("title", getText("submission.title.required"));
    }

    try {
      if (m_submissionId != null) {
        m_submission = load(DbSubmission.class, m_submissionId, "submissionId", "submission.id.invalid");
        // a resubmission requires edit access to the projects of the original submission
        if (m_submission != null && !UserUtils.hasEditPrivilege(getUser(), m_submission.getProjects())) {
          addActionError(getText("err.privs"));
        }
      } else if (m_devSubmitSubmissionId != null) {
        // we should only get here if the user is known to be a developer
        m_submission = load(DbSubmission.class, m_devSubmitSubmissionId, "devSubmitSubmissionId", "err.valid.devSubmitSubmissionId.invalid");
        // if a submission id isn't valid, can't do anymore validation
        if (m_submission == null) {
          // Without a loaded submission, the developer user and project checks below are skipped
          // as well.
          return;
        }
        if (m_devSubmitUserId == null) {
          addFieldError("devSubmitUserId", getText("err.valid.devSubmitSubmissionId.userId.required"));
        }
        if (m_devSubmitProjectNickname == null) {
          addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitSubmissionId.projectNickname.required"));
        }
      }

      // validate the developer changes to the user/project under which a submission is made
      if (isUserIsDeveloper()) {
        // check if a user is specified for the submission
        if (m_devSubmitUserId != null) {
          // the nickname must also be provided
          if (m_devSubmitProjectNickname == null) {
            addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitProjectNickname.required"));
          } else {
            // now the project nickname can be validated to the information in the user object
            try {
              m_devSubmitUser = (User)getHibernateSession().load(DbUser.class, m_devSubmitUserId);
              // for a resubmission, the user must be able to edit the projects of the original submission
              if (m_submission == null || UserUtils.hasEditPrivilege(m_devSubmitUser, m_submission.getProjects())) {
                // the project is valid if it's a member of the list of projects of which the user is a member
                for (UserRole role : m_devSubmitUser.getRoles()) {
                  // Nicknames match case-insensitively and the first matching role wins.
                  if (role.getProject().getNickname().equalsIgnoreCase(m_devSubmitProjectNickname)) {
                    m_devSubmitProject = role.getProject();
                    break;
                  }
                }
                if (m_devSubmitProject == null) {
                  addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitProjectNickname.userNotInProject"));
                } else if (!UserUtils.hasEditPrivilege(m_devSubmitUser, m_devSubmitProject)) {
                  addFieldError("devSubmitProjectNickname", getText("err.valid.devSubmitProjectNickname.userCannotSubmit"));
                }
              } else {
                addActionError(getText("err.privs"));
              }
            } catch (Exception ex) {
              // Any failure loading or reading the user is reported against the user id field.
              addFieldError("devSubmitUserId", getText("err.valid.devSubmitUserId.invalid"));
            }
          }
        } else if (m_devSubmitProjectNickname != null) {
          // need to not add this error in the case where the user id is invalid - previous code will catch this
          if (!getFieldErrors().containsKey("devSubmitUserId")) {
            addFieldError("devSubmitUserId", getText("err.valid.devSubmitUserId.required"));
          }
        }
      }
    } catch (Exception ex) {
      addActionError(ex);
    }
  }

  public String load() {
    return INPUT;
  }

  public String execute() {
    // check the general input
    doBasicInputValidationWithoutSubmissionStatus();

    // check that a data file has been provided
    String fileName = ActionUtils.getDataFilename(FILE_PARAM);
    if (fileName == null) {
      addFieldError(FILE_PARAM, getText("submission.file.required"));
    } else {
      // The extension check ignores case, so ".GPML" is accepted too.
      if (!fileName.toLowerCase().endsWith(".gpml")) {
        addFieldError(FILE_PARAM, getText("submission.file.extendsion.gpml.required"));
      }
    }

    // if there are any errors at this stage, go back to input
    if (hasErrors()) {
      return INPUT;
    }

    try {
      processPathwaySubmission();
    } catch (PgkbException ex) {
      // A PgkbException keeps its own fatal flag; any other exception is always reported as fatal.
      addActionError(ex.getMessage(), ex.getMessage(), ex, ex.isFatal());
      return INPUT;
    } catch(Exception ex) {
      addActionError(ex.getMessage(), ex.getMessage(), ex, true);
      return INPUT;
    }

    setRequestAttribute("submission", getSubmission());
    return SUCCESS;
  }

  private void processPathwaySubmission() throws PgkbException {
    Session session = null;
    try {
      // establish a connection to the database - always Preview in this class
      session = HibernateUtils.getSession(HibernateUtils.Database.PREVIEW);
      // The user is loaded in the preview session rather than taken from getUser, so it belongs to
      // the session the changes are saved in.
      User user = (User)session.load(DbUser.class, getUser().getUserId());

      // Must be read before uploadGpml, because setSubmission below overwrites the submission id
      // with the saved submission's id, and a new upload would then look like a resubmission.
      boolean isResubmit = (getSubmissionId() != null);
      // upload GPML file
      File gpmlFile = getDataFile();
      // Execution only gets here when this name ends in ".gpml" in any case, so dropping its last
      // four characters keeps the dot: "map.gpml" becomes "map." plus "owl", giving "map.owl".
      String gpmlFileName = ActionUtils.getDataFilename(FILE_PARAM);
      Submission submission = uploadGpml(session, user, gpmlFile, gpmlFileName);
      setSubmission(submission);

      // convert GPML to biopax
      File biopaxFile = gpmlToBiopax(gpmlFile);

      // upload biopax file to be processed
      String biopaxFileName = gpmlFileName.substring(0, gpmlFileName.length() - 4) + "owl";
      uploadBiopax(session, user, biopaxFile, biopaxFileName, submission, isResubmit);

      //import biopax
      Level3ImporterPgkb importer = new Level3ImporterPgkb();
      Pathway pathway = importer.importDramevelPathway(session, biopaxFile, submission, user, isResubmit);
      if (pathway == null) {
        throw new PgkbException("Please contact dev for this error: Error importing pathway, import pathway returned null for pathway.");
      }

      // evict the submission so it is reloaded with the changes made by the import
      session.evict(submission);
      submission = (Submission)session.load(DbSubmission.class, getSubmission().getSubmissionId());
      setSubmission(submission);
      user = (User)session.load(DbUser.class, getUser().getUserId());

      // set the title to the pathway name
      submission.setTitle(pathway.getName());


      // automated submission:
      // if content validation failed, automated submission can't continue
      SubmissionEvent event = submission.getLastActionEvent();
      // Only a failed content validation stops here; any other last event lets the submission
      // continue to preview.
      if (event.getType() == SubmissionEventType.FAILED_CONTENT_VALIDATION) {
        throw new PgkbException("Failed content validation, check submission " + submission.getSubmissionId() + " for errors/warnings", false);
      }

      // create a new event for moving to preview so the summarization stage can proceed
      event = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      event.setSubmitter(user);
      event.setTimestamp(new Date());
      event.setType(SubmissionEventType.UPLOADED_TO_PREVIEW);
      submission.addHistory(event);

      event = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      event.setSubmitter(user);
      event.setTimestamp(new Date());
      event.setType(SubmissionEventType.SUMMARIZED_ON_PREVIEW);
      submission.addHistory(event);

      // Commit before handing over, since the manager is given only the submission id, not this
      // session or its pending changes.
      HibernateUtils.commit(session);

      // finally, process the submission
      SubmissionManager manager = new SubmissionManager();
      manager.process(submission.getSubmissionId());

    } finally {
      // Closed on every path, including after a failed conversion or import.
      HibernateUtils.close(session);
    }
  }

  private SubmissionEvent createUploadEvent(Session session, User user, File dataFile, String fileName) throws PgkbException {
    try {
      SubmissionEvent event = HibernateUtils.newInstance(session, DbSubmissionEvent.class);
      event.setSubmitter(user);
      event.setTimestamp(new Date());
      event.setDataDescription(fileName);
      event.setData(new FileInputStream(dataFile));
      event.setDataType(SubmissionEventDataType.CHARACTER);
      return event;
    } catch (IOException ex) {
      // A missing file ends up here too, since FileNotFoundException is an IOException.
      throw new PgkbException("Error reading file", ex);
    }
  }

  private Submission uploadGpml(Session previewSession, User user, File gpmlFile, String fileName) throws PgkbException {
    String submissionId = getSubmissionId();
    SubmissionEvent event = createUploadEvent(previewSession, user, gpmlFile, fileName);
    Submission submission;
    if (submissionId == null) {
      submission = HibernateUtils.newInstance(previewSession, DbSubmission.class);
      submission.setType(SubmissionType.PATHWAY);
      // The title starts as the submission id and is replaced with the pathway name after the
      // import.
      submission.setTitle(submission.getSubmissionId());
      // all pathways are added to the same project
      submission.addProject((Project)previewSession.load(DbProject.class, 2L));

      event.setType(SubmissionEventType.NON_XML_SUBMITTED);
      submission.addHistory(event);
      previewSession.save(submission);

      SubmissionManager.prepareSubmission(previewSession, submission, false);
    } else {
      submission = (Submission)previewSession.load(DbSubmission.class, submissionId);
      event.setType(SubmissionEventType.NON_XML_RESUBMITTED);
      submission.addHistory(event);

      SubmissionManager.prepareResubmission(previewSession, submission, false);
    }
    // The GPML upload is committed on its own, so it stays recorded even if conversion or import
    // fails afterwards.
    HibernateUtils.commit(previewSession);
    return submission;
  }

  private File gpmlToBiopax(File gpmlFile) throws PgkbException {
    try {
      sf_logger.info("[{}] Converting GPML to BioPax", getSubmissionId());
      // The BioPAX file sits beside the uploaded file with ".owl" appended, so "/tmp/up.gpml"
      // gives "/tmp/up.gpml.owl"; this path differs from the name recorded on the upload event.
      File biopaxFile = new File(gpmlFile.getAbsolutePath() + ".owl");
      org.pathvisio.model.Pathway pvPathway = new org.pathvisio.model.Pathway();
      pvPathway.readFromXml(gpmlFile, true);
      GpmlToBiopax3 gmplToBiopax3 = new GpmlToBiopax3(pvPathway);
      gmplToBiopax3.export(biopaxFile);
      sf_logger.info("[{}] BioPax conversion complete", getSubmissionId());
      return biopaxFile;
    } catch (Exception ex) {
      // Any exception from reading or exporting, unchecked ones included, is wrapped with the
      // submission id.
      throw new PgkbException("Error converting from GPML to BioPax [" + getSubmissionId() + "]", ex);
    }
  }

  private void uploadBiopax(Session previewSession, User user, File biopaxFile, String biopaxFileName,
                            Submission submission, boolean isResubmit) throws PgkbException {
    SubmissionEvent event = createUploadEvent(previewSession, user, biopaxFile, biopaxFileName);
    if (isResubmit) {
      event.setType(SubmissionEventType.RESUBMITTED);
    } else {
      event.setType(SubmissionEventType.SUBMITTED);
    }
    submission.addHistory(event);
    // Committed before the import runs, so this event stays recorded even if the import fails.
    HibernateUtils.commit(previewSession);
  }

  @Override
  public void cleanupOnCancel() {
  }

  @SuppressWarnings({"unchecked"})
  private void processExistingSubmissions(List rez, SortedMap<String, String> nameSubIdMap, SortedMap<String, NameValuePair<Object>> subMap,
                                          Map<String, SubmissionType> subTypeMap, Map<String, String> subPathwayMap) {

    for (Object obj : rez) {
      Object[] line = (Object[])obj;
      //each returned line has the following
      // line[0] = submission id, line[1] = timestamp, line[2] = description line, line[3] = submission type, line[4] = current event type,
      // line[5] and line[6] pathway data
      String submissionId = (String)line[0];
      // These indexes follow the select order in getExistingSubmissionsData; changing that query's
      // columns means changing these casts.
      SubmissionType submissionType = (SubmissionType)line[3];
      SubmissionEventType eventType = (SubmissionEventType)line[4];
      String pathwayName = (String)line[5];

      // map the pathway name to the submission id
      nameSubIdMap.put(pathwayName, submissionId);

      // submitted and resubmitted events are skipped, except for genotypes and attachments
      if ((submissionType == SubmissionType.GENOTYPE || submissionType == SubmissionType.ATTACHMENT) ||
          (eventType != SubmissionEventType.SUBMITTED && eventType != SubmissionEventType.RESUBMITTED)) {
        // check if an initial value for this submission was added
        NameValuePair<Object>  nvp = subMap.get(submissionId);
        if (nvp == null) {
          nvp = new NameValuePair<>();
          nvp.setName((String)line[2]);
          nvp.setValue(line[1]);
          subMap.put(submissionId, nvp);
          if (subTypeMap != null) {
            subTypeMap.put(submissionId, submissionType);
            subPathwayMap.put(submissionId, pathwayName + " " + line[6]);
          }
        // replace the value of an existing nvp with the most recent event
        } else if (((Date)line[1]).after((Date)nvp.getValue())) {
          nvp.setName((String)line[2]);
          nvp.setValue(line[1]);
        }
      }
    }
  }

 /**
  * Builds one entry per pathway name, in name order, with the submission id as its name and a
  * label "id (type - pathway name accession @ short date time)" as its value.
  */
 private void cleanupExistingSubmissions(SortedMap<String, String> namesubIdMap, SortedMap<String, NameValuePair<Object>> subMap, Map<String, SubmissionType> subTypeMap, Map<String, String> subPathwayMap) {

    // check if no submissions were found
    if (subMap.isEmpty()) {
      return;
    }

    // Dates follow the user's locale; the user is non-null here because the caller returns early
    // without one.
    DateFormat simpleDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getUser().getLocale());

    for (String name : namesubIdMap.keySet()) {
      String subId = namesubIdMap.get(name);
      NameValuePair<Object> nvp = subMap.get(subId);

      // build the name for this submission
      StringBuilder nameBuilder = new StringBuilder().append(subId);
      nameBuilder.append(" (");
      if (subTypeMap != null) {
        nameBuilder.append(subTypeMap.get(subId).getDisplayName()).append(" - ").append(subPathwayMap.get(subId)).append(" @ ");
      }
      nameBuilder.append(simpleDateFormat.format(nvp.getValue())).append(")");

      NameValuePair<Object> nvp_sub = new NameValuePair<>();
      nvp_sub.setValue(nameBuilder.toString());
      nvp_sub.setName(subId);
      m_existingSubmissions.add(nvp_sub);
    }
  }
}
