package org.dramevel.webapp.webwork.view;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.dramevel.api.AttachmentsAware;
import org.dramevel.exception.ResourceNotFoundException;
import org.dramevel.model.AccessionObject;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.util.WebUtils;
import org.dramevel.xwork.HibernateAware;
import org.dramevel.xwork.UserAware;
import org.dramevel.xwork.actions.BasicAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract action class for view pages.
 * This class carries the following objects from being loaded by {@link LoadObjectAction}:
 * <ul>
 *   <li>The object represented by the action</li>
 *   <li>A flag indicating if the logged-in user is able to edit the object</li>
 *   <li>A set of projects containing information about the object</li>
 * </ul>
 * @param <T> type being loaded
 */
public abstract class AbstractViewAction<T> extends BasicAction implements UserAware, HibernateAware {

  /**
   * Records the object's projects and edit flag. Only getObject() sets these, and only when the
   * loaded object is an AccessionObject.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(AbstractViewAction.class);
  private SortedSet<Project> m_projects;
  private boolean m_canEdit;
  private String m_previousQuery;
  private SubmissionEvent m_dataEvent;
  
  /**
   * Get the list of projects containing data for the object.
   * @return list of projects
   */
  public SortedSet<Project> getProjects() {
    return m_projects;
  }

  /**
   * Return true if the user can edit the current object.
   * @return editable flag
   */
  public boolean isCanEdit() {
    return m_canEdit;
  }

  /**
   * Get the object being represented by this action.
   * @return requested object
   * @throws ResourceNotFoundException if the object was not loaded previously by {@link LoadObjectAction}
   */
  @SuppressWarnings("unchecked")
  public T getObject() throws ResourceNotFoundException {
    // The object is placed under "myObj" by LoadObjectAction. If it is absent, the page cannot
    // render, so the lookup fails with ResourceNotFoundException.
    T obj = (T)getRequestAttribute("myObj");
    if (obj == null) {
      throw new ResourceNotFoundException("Object not loaded");
    }
    // Each call sets the redirect to the object's own link and recomputes the projects and edit
    // flag. For any other type the previous values stay, which start as null and false.
    if (obj instanceof AccessionObject) {
      AccessionObject accObj = AccessionObject.class.cast(obj);
      setRedirect(WebUtils.buildLink(accObj, null));
      m_projects = SubmissionUtils.getProjects(accObj.getSubmissionRecords());
      m_canEdit = UserUtils.hasEditPrivilege(getUser(), m_projects);
    }
    return obj;
  }

  /**
   * Return true if the sufficient privileges exist for the specified object.
   * @param accObj the object in question
   * @return flag
   */
  public boolean hasSufficientPrivilegesToView(AccessionObject accObj) {
    
    User user = getUser();
    if (user == null) {
      return false;
    }
    // Developers may view everything, even objects with no submission records. Everyone else needs
    // at least one submission record to get past the loop.
    if (UserUtils.isDev(user)) {
      return true;
    }
    
    for (Submission sub : accObj.getSubmissionRecords()) {
      
      // if the object has an approved submission, the user may view it
      if (sub.getStatus() == SubmissionStatus.APPROVED) {
        return true;
      }
      
      // if the user is in a project representing the object, the user may view the object
      if (UserUtils.isInProject(user, m_projects)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Retrieve the list of submissions attached to this object.  These submissions
   * may have some data in them (dataSubmissionId > 0) or not (dataSubmissionId = 0).
   * If the submission is not approved and the user is not at least a viewer, the submission
   * is filtered out of the list.
   * @param attAware an object that can have attachments (e.g. haplotypes, variants)
   * @return sorted list of submissions
   */
  SortedSet<Submission> getAttachedSubmissions(AttachmentsAware attAware) {

    // The TreeSet keeps submissions in their natural order without duplicates, so the page lists
    // them consistently.
    SortedSet<Submission> attachmentSubs = Sets.newTreeSet();
    for (Submission sub : attAware.getAttachments()) {

      // this action only handles attachments that are attached to the object.
      // the attachments that are linked to this object are handled separately.
      if (sub.getType() == SubmissionType.ATTACHMENT) {

        // non-approved attachments are only shown if the user has access to view
        if (sub.getStatus() == SubmissionStatus.APPROVED || UserUtils.hasViewPrivilege(getUser(), sub.getProjects())) {
          attachmentSubs.add(sub);
        }

      }
    }
    
    return attachmentSubs;
  }

  /**
   * Retrieve the list of submissions linked to this object, i.e. the ones that are not
   * of the attachment type.
   *
   * @param attAware an object that can have attachments (e.g. haplotypes, variants)
   * @return sorted list of submissions
   */
  SortedSet<Submission> getLinkedSubmissions(AttachmentsAware attAware) {

    // The result holds exactly what getAttachedSubmissions leaves out because of type, with no
    // privilege filter.
    SortedSet<Submission> linkedSubs = Sets.newTreeSet();
    for (Submission sub : attAware.getAttachments()) {
      if (sub.getType() != SubmissionType.ATTACHMENT) {
        linkedSubs.add(sub);
      }
    }
    
    return linkedSubs;
  }
  
  /**
   * Get the submission event associated with each submission, keyed by submission ID.
   * The last non-XML submit event is used if there is one, otherwise the last submit event.
   * A submit event must exist for every submission for this to work.
   * @param submissions list of submissions
   * @return submission event map
   */
  Map<String, Long> getSubmitEvents(SortedSet<Submission> submissions) {
    
    // Keyed by submission ID, so two submissions sharing an ID keep only the later one's event.
    Map<String, Long> events = Maps.newHashMap();
    for (Submission sub : submissions) {

      // find the last non-XML submit event
      SubmissionEvent event = SubmissionUtils.getLastNonXmlSubmitEvent(sub.getHistory());

      // if none found, fall back to the last submit event
      if (event == null) {
        event = SubmissionUtils.getLastSubmitEvent(sub.getHistory());
      }
      
      // This relies on the rule above: every submission has a submit event, because the event is
      // used without a null check.
      events.put(sub.getSubmissionId(), event.getId());
    }
    
    return events;
  }
  
  /**
   * Returns the submission id for the default submission. Can be used when the
   * requested object has only one submission record.
   *
   * @return submission id
   * @throws ResourceNotFoundException if the object was not loaded previously by {@link LoadObjectAction}
   */
  public String getFirstSubmissionId() throws ResourceNotFoundException {
    // Each getObject() call here also resets the redirect, projects and edit flag.
    if (getObject() instanceof AccessionObject) {
      SortedSet<Submission> subs = ((AccessionObject)getObject()).getSubmissionRecords();
      if (subs.size() > 1) {
        sf_logger.warn("More than one submissions for " + getObject());
      }
      // SortedSet.first() throws NoSuchElementException when the object has no submission records.
      // With several records, the lowest in sort order is used.
      return subs.first().getSubmissionId();
    }

    return null;
  }

  /**
   * Get the query params for the previous search (typically part of a URL).
   * @return query params for previous search
   */
  public String getPreviousQuery() {
    return m_previousQuery;
  }

  /**
   * Set the query params for the previous search.
   * @param previousQuery previous query params
   */
  public void setPreviousQuery(String previousQuery) {
    
    // escape the URL params
    m_previousQuery = StringEscapeUtils.escapeHtml(previousQuery);
  }

  /**
   * Get the data submission event.
   * @return submission event representing submitting or confirming data
   */
  public SubmissionEvent getDataEvent() {
    return m_dataEvent;
  }

  /**
   * Set the submission event object.
   * @param dataEvent most recent submission event
   */
  void setDataEvent(SubmissionEvent dataEvent) {
    m_dataEvent = dataEvent;
  }

}
