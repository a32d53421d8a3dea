/*
 * Loads the submissions a page lists, for one project, for one submitter, or for a fixed default
 * project, and exposes them through getters and request attributes. prepare reads the show flags
 * and the project or submitter id, so these must be set before it runs. It builds one HQL query,
 * binds the owner filter and, outside a preview schema, an approved-status filter. It then rebinds
 * only the type placeholder and runs the query once per shown type. A type whose flag is false
 * keeps a null list, which getHasSubmissions and the views must tolerate.
 */
package org.dramevel.webapp.webwork.submission;

import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Preparable;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Query;
import org.hibernate.Session;
import org.dramevel.db.user.DbProject;
import org.dramevel.db.user.DbUser;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.DbUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserRequired;
import org.dramevel.xwork.actions.BasicAction;

/**
 * Presents an overview of submissions of different types, for an individual submitter or a whole project.
 */
@SuppressWarnings({ "unchecked" })
public class LoadSubmissionsAction extends BasicAction implements HibernateAware, UserRequired, Preparable {

  // Takes precedence over the submitter id when both are set; prepare loads the matching project
  // into m_project.
  private Long m_projectId;
  private Project m_project;
  // Used only when no project id is given; prepare loads the matching user into m_submitter and
  // filters the query on this id.
  private String m_submitterId;
  private User m_submitter;

  // Read only by prepare to choose m_statusKey; with the initial UNKNOWN value the key is empty.
  private SubmissionStatus m_status = SubmissionStatus.UNKNOWN;
  // Suffix such as ".approved" for a title key, or an empty string when the status has no specific
  // title.
  private String m_statusKey;

  // Set by prepare from whether the current user is a developer.
  private boolean m_showCounts;

  // Each show flag defaults to true, so a type is fetched unless its setter turns it off; when
  // off, its list stays null.
  private boolean m_showGenoSubmissions = true;
  private List m_genoSubmissions;

  private boolean m_showSnpArraySubmissions = true;
  private List m_snpArraySubmissions;

  private boolean m_showPhenoSubmissions = true;
  private List m_phenoSubmissions;

  private boolean m_showDatasetSubmissions = true;
  private List m_datasetSubmissions;

  private boolean m_showLitAnnSubmissions = true;
  private List m_litAnnSubmissions;

  private boolean m_showVarPhenoSubmissions = true;
  private List m_varPhenoSubmissions;

  private boolean m_showMiscSubmissions = true;
  private List m_miscSubmissions;

  private boolean m_showAttachments = true;
  private List m_attachments;

  private boolean m_showUnknownSubmissions = true;
  private List m_unknownSubmissions;

  // Has no show flag, so prepare fetches this list on every successful run.
  private List m_pathwaySubmissions;

  // True when at least one list is non-empty; a null list, from a hidden type or a failed query,
  // counts as empty.
  public boolean getHasSubmissions() {
    // lists of types that are not shown stay null
    return (m_genoSubmissions != null && !m_genoSubmissions.isEmpty()) ||
           (m_snpArraySubmissions != null && !m_snpArraySubmissions.isEmpty()) ||
           (m_phenoSubmissions != null && !m_phenoSubmissions.isEmpty()) ||
           (m_datasetSubmissions != null && !m_datasetSubmissions.isEmpty()) ||
           (m_litAnnSubmissions != null && !m_litAnnSubmissions.isEmpty()) ||
           (m_varPhenoSubmissions != null && !m_varPhenoSubmissions.isEmpty()) ||
           (m_miscSubmissions != null && !m_miscSubmissions.isEmpty()) ||
           (m_attachments != null && !m_attachments.isEmpty()) ||
           (m_unknownSubmissions != null && !m_unknownSubmissions.isEmpty()) ||
           (m_pathwaySubmissions != null && !m_pathwaySubmissions.isEmpty());
  }

  // The show-flag setters only change what is fetched if they are called before prepare.
  public void setShowSnpArraySubmissions(boolean showSnpArraySubmissions) {
    m_showSnpArraySubmissions = showSnpArraySubmissions;
  }

  public void setShowPhenoSubmissions(boolean showPhenoSubmissions) {
    m_showPhenoSubmissions = showPhenoSubmissions;
  }

  public void setShowDatasetSubmissions(boolean showDatasetSubmissions) {
    m_showDatasetSubmissions = showDatasetSubmissions;
  }

  public void setShowLitAnnSubmissions(boolean showLitAnnSubmissions) {
    m_showLitAnnSubmissions = showLitAnnSubmissions;
  }

  public void setShowVarPhenoSubmissions(boolean showVarPhenoSubmissions) {
    m_showVarPhenoSubmissions = showVarPhenoSubmissions;
  }

  public void setShowMiscSubmissions(boolean showMiscSubmissions) {
    m_showMiscSubmissions = showMiscSubmissions;
  }

  public void setShowAttachments(boolean showAttachments) {
    m_showAttachments = showAttachments;
  }

  public void setShowUnknownSubmissions(boolean showUnknownSubmissions) {
    m_showUnknownSubmissions = showUnknownSubmissions;
  }

  public void setShowGenoSubmissions(boolean showGenoSubmissions) {
    m_showGenoSubmissions = showGenoSubmissions;
  }

  public Long getProjectId() {
    return m_projectId;
  }

  public void setProjectId(Long projectId) {
    m_projectId = projectId;
  }

  public Project getProject() {
    return m_project;
  }

  // Returns the raw id as set, not the loaded user; that is available from getSubmitter.
  public String geSubmitterId() {
    return m_submitterId;
  }

  public void setSubmitterId(String submitterId) {
    m_submitterId = submitterId;
  }

  public User getSubmitter() {
    return m_submitter;
  }

  public String getStatusKey() {
    return m_statusKey;
  }

  public boolean getShowCounts() {
    return m_showCounts;
  }

  public List getGenoSubmissions() {
    return m_genoSubmissions;
  }

  public List getSnpArraySubmissions() {
    return m_snpArraySubmissions;
  }

  public List getPhenoSubmissions() {
    return m_phenoSubmissions;
  }

  public List getDatasetSubmissions() {
    return m_datasetSubmissions;
  }

  public List getLitAnnSubmissions() {
    return m_litAnnSubmissions;
  }

  public List getVarPhenoSubmissions() {
    return m_varPhenoSubmissions;
  }

  public List getMiscSubmissions() {
    return m_miscSubmissions;
  }

  public List getAttachments() {
    return m_attachments;
  }

  public List getUnknownSubmissions() {
    return m_unknownSubmissions;
  }

  /**
   * The pathway submissions (uploaded GPML or BioPAX), always listed.
   */
  public List getPathwaySubmissions() {
    return m_pathwaySubmissions;
  }

  /**
   * Preload data from database.  Show counts if logged in user is a developer.
   *
   */
  public void prepare() {

    // set title key based on status
    if (m_status == SubmissionStatus.APPROVED) {
      // Example: APPROVED gives ".approved", AWAITING_APPROVAL gives ".awaiting", PROCESSING gives
      // ".pending", and any other status an empty suffix.
      m_statusKey = ".approved";
    } else if (m_status == SubmissionStatus.AWAITING_APPROVAL) {
      m_statusKey = ".awaiting";
    } else if (m_status == SubmissionStatus.PROCESSING) {
      m_statusKey = ".pending";
    } else {
      m_statusKey = "";
    }

    // show the counts if the user is a developer
    m_showCounts = isUserIsDeveloper();

    // The status key and the count flag are set before this point, so they keep their values even
    // if a query below fails.
    Session session = getHibernateSession();
    try {

      // On a preview schema the status clause is left out of every query, so there is one
      // placeholder fewer to bind and submissions of any status match.
      boolean isPreviewSchema = DbUtils.isPreviewSchema(session);

      Query query;
      // get submissions for the given project
      if (m_projectId != null) {
        m_project = (Project)session.load(DbProject.class, m_projectId);
        // Placeholder 0 takes the project id, 1 the submission type and, on a live schema only, 2
        // the status; only 0 is bound here.
        query = session.createQuery("select s from DbSubmission s join s.projects p where p.id=? and s.type=? " +
                                    (isPreviewSchema ? "" : "and s.status = ? ") +
                                    "order by s.submissionId").setLong(0, m_project.getId());
      } else if (m_submitterId != null) {
        // The loaded user is kept for the view, while the query filters on the id string itself.
        m_submitter = (User)session.load(DbUser.class, m_submitterId);

        // filter by event type so only the submitter's own (re)submission events match; the event
        // types follow the status placeholder, which only a live schema's query has
        int e = isPreviewSchema ? 2 : 3;
        // Example: on a live schema e is 3, so the four event types fill placeholders 3 to 6 after
        // submitter 0, type 1 and status 2; on a preview schema e is 2 and they fill 2 to 5.
        query = session.createQuery("select s from DbSubmission s join s.history e where e.submitter=? and s.type=? " +
                                    (isPreviewSchema ? "" : "and s.status = ? ") +
                                    "and e.type in (?, ?, ?, ?) " +
                                    "order by s.submissionId").
            setString(0, m_submitterId).
            setParameter(e, SubmissionEventType.SUBMITTED).setParameter(e + 1, SubmissionEventType.RESUBMITTED).
            setParameter(e + 2, SubmissionEventType.NON_XML_SUBMITTED).setParameter(e + 3, SubmissionEventType.NON_XML_RESUBMITTED);
      }
      else { // default to the submissions of project 2
        // With neither id set, project 2 is listed, with the same placeholder layout as the
        // project query.
        query = session.createQuery("select s from DbSubmission s join s.projects p where p.id=? and s.type=? " +
                                    (isPreviewSchema ? "" : "and s.status = ? ") +
                                    "order by s.submissionId").setLong(0, 2);
      }
      // Bound once, before any list is run; the calls below change only placeholder 1, so the
      // status and owner filters carry over to every type.
      if (!isPreviewSchema) {
        query.setParameter(2, SubmissionStatus.APPROVED);
      }

      // get the submissions of each shown type
      if (m_showGenoSubmissions) {
        // Each setParameter rebinds the type on the same Query and list runs it again, so each
        // fetched type is a separate database query.
        m_genoSubmissions = query.setParameter(1, SubmissionType.GENOTYPE).list();
      }
      if (m_showSnpArraySubmissions) {
        m_snpArraySubmissions = query.setParameter(1, SubmissionType.SNP_ARRAY).list();
      }
      if (m_showPhenoSubmissions) {
        m_phenoSubmissions = query.setParameter(1, SubmissionType.PHENOTYPE).list();
      }
      if (m_showDatasetSubmissions) {
        m_datasetSubmissions = query.setParameter(1, SubmissionType.DATASET).list();
      }
      if (m_showLitAnnSubmissions) {
        m_litAnnSubmissions = query.setParameter(1, SubmissionType.LITERATURE_ANNOTATION).list();
      }
      if (m_showVarPhenoSubmissions) {
        m_varPhenoSubmissions = query.setParameter(1, SubmissionType.VARIANT_PHENOTYPE).list();
      }
      if (m_showMiscSubmissions) {
        m_miscSubmissions = query.setParameter(1, SubmissionType.MISCELLANEOUS).list();
      }
      if (m_showAttachments) {
        m_attachments = query.setParameter(1, SubmissionType.ATTACHMENT).list();
      }
      if (m_showUnknownSubmissions) {
        m_unknownSubmissions = query.setParameter(1, SubmissionType.UNKNOWN).list();
      }
      // Fetched even when every other type is hidden, so getHasSubmissions can be true with all
      // show flags off.
      m_pathwaySubmissions = query.setParameter(1, SubmissionType.PATHWAY).list();

      // getRequest can return null when no servlet request is bound to the action context, so the
      // attributes are only set when a request exists.
      HttpServletRequest httpRequest = ServletActionContext.getRequest();
      if (httpRequest != null) {
        // Hidden types are published as null attributes, the same as their getters return.
        httpRequest.setAttribute("varPhenoSubmissions", m_varPhenoSubmissions);
        httpRequest.setAttribute("snpArraySubmissions", m_snpArraySubmissions);
        httpRequest.setAttribute("genoSubmissions", m_genoSubmissions);
        httpRequest.setAttribute("phenoSubmissions", m_phenoSubmissions);
        httpRequest.setAttribute("datasetSubmissions", m_datasetSubmissions);
        httpRequest.setAttribute("litAnnSubmissions", m_litAnnSubmissions);
        httpRequest.setAttribute("miscSubmissions", m_miscSubmissions);
        httpRequest.setAttribute("attachments", m_attachments);
        httpRequest.setAttribute("unknownSubmissions", m_unknownSubmissions);
      }

    } catch (Exception ex) {
      // Any failure is recorded as an action error rather than thrown; lists fetched before it
      // keep their values and the later ones stay null.
      addActionError(ex);
    }
  }

}
