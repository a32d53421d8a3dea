/*
 * Edits a submission loaded by LoadSubmissionAction and moves it through its workflow, mostly by
 * adding or removing events in its history. Each action method first checks an eligibility test
 * from the base class, such as isPending or isRejectable. It then changes the history, the status
 * or the processing flag and commits the Hibernate session, and most of them call prepare again
 * afterwards. approve, reject, retire and acceptWarnings also send a confirmation and a
 * notification through NotificationSender. validate adds a privilege error unless the user has
 * DRAMEVEL_DEV (when devOnly is set) or has edit rights on the submission's projects.
 */
package org.dramevel.webapp.webwork.submission;

import com.opensymphony.xwork.ModelDriven;

import java.util.Date;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.dramevel.db.submission.DbSubmission;
import org.dramevel.db.submission.DbSubmissionEvent;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventDataType;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.submission.SubmissionStatus;
import org.dramevel.model.submission.SubmissionType;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.SubmissionUtils;
import org.dramevel.util.UserUtils;
import org.dramevel.xwork.Cancellable;
import org.dramevel.xwork.UserRequired;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edits a submission and moves it through its workflow states.
 */
public class EditSubmissionAction extends LoadSubmissionAction implements UserRequired,
    ModelDriven,
    Cancellable {
  // public static vars
  public static final String PARAM_DEV_ONLY = "devOnly";
  // private vars
  private static final Logger sf_logger = LoggerFactory.getLogger(EditSubmissionAction.class);
  /**
   * Stays null unless the request sets it. Every use checks isNotEmpty first, so null and an empty
   * string behave alike. Its meaning depends on the method: a comment note in switchStatus, a
   * retirement note in retire, and the submitter's user id in acceptWarnings.
   */
  private String     m_message;

  /**
   * Return the data representation for this action.
   */
  @Override
  public Object getModel() {
    return getObject();
  }


  /**
   * For use when switching the status
   */
  public String getMessage() {
    return m_message;
  }
  public void setMessage(String message) {
    m_message = message;
  }


  /**
   * Workflow
   */
  public void validate() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    // Earlier errors already block the action, so the privilege check is skipped and adds no
    // second error.
    if (hasErrors()) {
      return;
    }

    User user = this.getUser();
    // Boolean.valueOf is true only for "true" in any letter case; a missing parameter or any other
    // value falls through to the project edit check.
    if (Boolean.valueOf( (String)this.getParams().get(PARAM_DEV_ONLY) )) {
      if (!UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV)) {
        addActionError( getText("err.privs" ));
      }
    }
    else {
      if (!UserUtils.hasEditPrivilege(user, getObject().getProjects())) {
        addActionError( getText("err.privs" ));
      }
    }
  }


  /**
   * Changes nothing and commits nothing; it only returns "success".
   */
  public String load() {
    return "success";
  }


  /**
   * Commits the changes that have already been loaded into the submission.
   */
  @Override
  public String execute() {
    if (sf_logger.isDebugEnabled())
      sf_logger.debug("Updating submission");
    
    try {
      // prepare runs only after a successful commit; on failure the exception is recorded and
      // "input" is returned.
      HibernateUtils.commit( this.getHibernateSession() );
      this.prepare();
      return "success";
    }
    catch (Exception ex) {
      addActionError(ex);
      return "input";
    }
  }


  /**
   * Accept the content warnings of a submission that is in PROCESSING
   */
  public String acceptWarnings() {
    Submission submission = getObject();
    // Acts only when the status is PROCESSING and the last action event is
    // PASSED_CONTENT_VALIDATION_WITH_WARNINGS; otherwise nothing changes and "success" is still
    // returned.
    if (submission.getStatus() == SubmissionStatus.PROCESSING) {
      // make sure the last event is this event
      if (SubmissionUtils.getLastActionEvent(submission.getHistory()).getType() ==
          SubmissionEventType.PASSED_CONTENT_VALIDATION_WITH_WARNINGS) {
        try {
          SubmissionEvent event = HibernateUtils.newInstance( getHibernateSession(), DbSubmissionEvent.class );
          // A non-empty message is taken as the id of the user to record as submitter instead of
          // the current user. If that lookup fails, "input" is returned before anything is
          // committed.
          if (StringUtils.isNotEmpty(m_message)) {
            try {
              event.setSubmitter( (User)getHibernateSession().load( DbUser.class, m_message ) );
            }
            catch (Exception ex) {
              addActionError(ex);
              return "input";
            }
          }
          else {
            event.setSubmitter(this.getUser());
          }
          event.setTimestamp(new Date());
          event.setType(SubmissionEventType.ACCEPTED_CONTENT_WARNINGS);
          submission.addHistory(event);
          getProcessingState().setNeedsProcessing(true); // approved->needs processing
          HibernateUtils.commit( this.getHibernateSession() );
          this.prepare();

          // Notifications go out only after the commit has succeeded. An exception from them is
          // still recorded as an action error, even though the change is already saved.
          NotificationSender notificationSender = new NotificationSender(this, this.getParams());
          notificationSender.sendUpdateConfirmation(getUser(), submission, "acceptWarnings");
          notificationSender.sendUpdateNotification(getUser(), submission, "acceptWarnings");
        }
        catch (Exception ex) {
          addActionError(ex);
        }
      }
    }
    // Returns "success" in every case, including when nothing changed or an error was added.
    return "success";
  }


  /**
   * Toggle status from PROCESSING to ERROR and back to where we left off
   */
  public String switchStatus() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Switching status...");
    }
    // Only pending submissions can be toggled; any other submission gets a message and nothing is
    // committed.
    if (isPending()) {
      try {
        Submission submission = getObject();
        // The status from before the switch to ERROR is not stored. Leaving ERROR recomputes it
        // from the type of the last action event. So toggling twice restores the status that event
        // implies, which need not be the status held before the first toggle.
        if (submission.getStatus() == SubmissionStatus.ERROR) {
          // when we're switching from ERROR back to another state, we need to find the
          // last "action event" so we know what to set the status back to 
          SubmissionEvent lastActionEvent = SubmissionUtils.getLastActionEvent(submission.getHistory());
          submission.setStatus(lastActionEvent.getType().getStatus());
        }
        else {
          submission.setStatus(SubmissionStatus.ERROR);
        }
        // If requested, add a comment to the submission event history.
        if (StringUtils.isNotEmpty(m_message)) {
          SubmissionEvent event = HibernateUtils.newInstance( getHibernateSession(), DbSubmissionEvent.class );
          event.setSubmitter(this.getUser());
          event.setTimestamp(new Date());
          event.setNote(m_message);
          event.setType(SubmissionEventType.COMMENT);
          submission.addHistory(event);
        }
        HibernateUtils.commit( this.getHibernateSession() );
        this.prepare();
        return "success";
      }
      catch (PgkbException ex) {
        sf_logger.error("Could not update submission " + this.getObject().getSubmissionId(), ex);
        this.addActionError( this.getText("err.default") );
        return "input";
      }
    }
    else {
      this.addActionMessage("The status of this submission cannot be modified because it is not a pending submission.");
      return "input";
    }
  }


  /**
   * Mark this submission as rejected
   */
  public String reject() {
    Submission submission = getObject();
    // A submission that cannot be rejected is left unchanged, and "success" is still returned.
    if (isRejectable()) {
      try {
        SubmissionEvent event = HibernateUtils.newInstance( getHibernateSession(), DbSubmissionEvent.class );
        event.setSubmitter(this.getUser());
        event.setTimestamp(new Date());
        event.setType(SubmissionEventType.REJECTED);
        submission.addHistory(event);
        // When hasDataToRemove is false, a second event, REJECTED_DATA_REMOVED, is added at once
        // and no processing is requested. Otherwise only REJECTED is recorded and the submission
        // is flagged for processing.
        if (SubmissionUtils.hasDataToRemove(getHibernateSession(), submission.getSubmissionId() ) == false) {
          event = HibernateUtils.newInstance(getHibernateSession(), DbSubmissionEvent.class);
          event.setSubmitter(this.getUser());
          event.setTimestamp(new Date());
          event.setType(SubmissionEventType.REJECTED_DATA_REMOVED);
          submission.addHistory(event);
          getProcessingState().setNeedsProcessing(false);
        }
        else {
          getProcessingState().setNeedsProcessing(true);
        }
        // The status is recomputed from the last action event in the updated history rather than
        // set to a fixed value.
        submission.setStatus( SubmissionUtils.getLastActionEvent(submission.getHistory()).getType().getStatus());
        HibernateUtils.commit( this.getHibernateSession() );

        NotificationSender notificationSender = new NotificationSender(this, this.getParams());
        notificationSender.sendUpdateConfirmation(getUser(), submission, "reject");
        notificationSender.sendUpdateNotification(getUser(), submission, "reject");
      }
      catch (PgkbException ex) {
        sf_logger.error("Error rejecting submission " + submission.getSubmissionId(), ex);
        this.addActionError(this.getText("err.default"));
      }
    }
    return "success";
  }


  /**
   * Mark this submission as retired
   */
  public String retire() {
    Submission submission = getObject();
    if (isRetirable()) {
      try {
        SubmissionEvent lastActionEvent = submission.getLastActionEvent();
        // Retiring requires that the last action event is SUMMARIZED_ON_LIVE. Otherwise the user
        // is told to wait or unapprove, and nothing is committed.
        if (lastActionEvent.getType() != SubmissionEventType.SUMMARIZED_ON_LIVE) {
          this.addActionMessage("Approved submission has not been processed yet.  Please wait for submission to be processed or unapprove the submission.");
          return "input";
        }
        SubmissionEvent event = HibernateUtils.newInstance( getHibernateSession(), DbSubmissionEvent.class );
        event.setSubmitter(this.getUser());
        event.setTimestamp(new Date());
        event.setType(SubmissionEventType.RETIRED);
        // The optional message becomes the RETIRED event's note.
        if (StringUtils.isNotEmpty(m_message)) {
          event.setNote(m_message);
        }
        submission.addHistory(event);
        getProcessingState().setNeedsProcessing(true);
        HibernateUtils.commit( this.getHibernateSession() );

        NotificationSender notificationSender = new NotificationSender(this, this.getParams());
        notificationSender.sendUpdateConfirmation(getUser(), submission, "retire");
        notificationSender.sendUpdateNotification(getUser(), submission, "retire");
        return "success";
      }
      catch (PgkbException ex) {
        sf_logger.error("Error retiring submission " + submission.getSubmissionId(), ex);
        this.addActionError(this.getText("err.default"));
      }      
    }
    else {
      this.addActionMessage("This submission cannot be retired.");
    }
    // Reached when the submission cannot be retired or when a PgkbException was recorded.
    return "input";
  }


  /**
   * Mark this submission as deleted
   */
  public String delete() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Deleting...");
    }
    // A submission that cannot be deleted is left unchanged, and "success" is still returned.
    if (isDeleteable()) {
      Submission submission = getObject();
      try {
        Session session = getHibernateSession();
        SubmissionEvent event = HibernateUtils.newInstance( session, DbSubmissionEvent.class );
        event.setType( SubmissionEventType.DELETED );
        event.setTimestamp( new Date() );
        // The DELETED event records the data type NONE.
        event.setDataType(SubmissionEventDataType.NONE);
        event.setSubmitter(this.getUser());
        submission.addHistory(event);

        //if a pending submission is deleted, the original submission will still have the
        //"replaced by" event that points to the deleted submission.  This needs to be deleted.
        SortedSet<SubmissionEvent> replacesEvents = SubmissionUtils.getReplacesEvents(submission.getHistory());
        // The note of each replaces event holds the id of the submission it replaced. For example,
        // if this submission S2 replaced S1, its replaces event is removed and S1 is loaded. Every
        // replaced-by event in S1 whose note equals "S2", ignoring case, is removed too.
        // Replaced-by events that point to other submissions stay.
        if (!replacesEvents.isEmpty()) {
          for (SubmissionEvent evt : replacesEvents) {
            submission.removeHistory( evt );
            String subId = evt.getNote();
            if (sf_logger.isDebugEnabled()) {
              sf_logger.debug("Found Replaces event (replaces " + subId + ")");
            }
            if (StringUtils.isNotEmpty(subId)) {         
              //remove the 'replaced by' event from the original submission
              Submission sub = (Submission)session.load( DbSubmission.class, subId);
              SortedSet<SubmissionEvent> replacedByEvts = SubmissionUtils.getReplacedByEvents(sub.getHistory());
              if (replacedByEvts != null && !replacedByEvts.isEmpty()) {
                for (SubmissionEvent replacedByEvt : replacedByEvts) {
                  if (StringUtils.equalsIgnoreCase(replacedByEvt.getNote(), submission.getSubmissionId())) {
                    sub.removeHistory( replacedByEvt );
                  }
                }
              }
            }
          }
          // The message is added only when at least one replaces event was found.
          this.addActionMessage( this.getText("msg.evtDeleted"));
        }
        HibernateUtils.commit( this.getHibernateSession() );
        this.prepare();
      }
      catch (Exception ex) {
        // Any exception, including a failed load of the replaced submission, is recorded and
        // nothing is reported as done.
        addActionError(ex);
        return "input";
      }
    }
    return "success";
  }


  /**
   * Mark this submission as approved
   */
  public String approve() {
    Submission submission = getObject();
    // A submission that cannot be approved is left unchanged, and "success" is still returned.
    if (isApprovable()) {
      try {
        SubmissionEvent event = HibernateUtils.newInstance( getHibernateSession(), DbSubmissionEvent.class );
        event.setSubmitter(this.getUser());
        event.setTimestamp(new Date());
        event.setType( SubmissionEventType.APPROVED );
        submission.addHistory(event);
        getProcessingState().setNeedsProcessing(true); // approved -> needs processing
        HibernateUtils.commit( this.getHibernateSession() );
        this.prepare();

        NotificationSender notificationSender = new NotificationSender(this, this.getParams());
        notificationSender.sendUpdateConfirmation(getUser(), submission, "approve");
        notificationSender.sendUpdateNotification(getUser(), submission, "approve");
      }
      catch (PgkbException ex) {
        sf_logger.error("Error marking submission " + submission.getSubmissionId() + " approved", ex);
        this.addActionError(this.getText("err.default"));
      }
    }
    return "success";
  }


  /**
   * Remove the approve event from the submission event history
   */
  public String unapprove() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Unapproving...");
    }
    if (isUnapprovable()) {
      Submission submission = getObject();
      try {
        // Unapproving removes the last approve event instead of adding an opposite event, so the
        // history no longer shows that approval.
        SubmissionEvent evt = SubmissionUtils.getLastApproveEvent( submission.getHistory() );
        submission.removeHistory(evt);
        getProcessingState().setNeedsProcessing(false); // approved -> submitted
        HibernateUtils.commit( this.getHibernateSession() );
        this.prepare();
      }
      catch (Exception ex) {
        sf_logger.error("Could not un-approve submission " + submission.getSubmissionId(), ex);
        this.addActionError(this.getText("err.default"));
        return "input";
      }
    }
    return "success";
  }


  /**
   * Handles changing a submission type; the type may not be set to Unknown.
   */
  public String editType() {
    Submission sub = getObject();
    
    // The new type has already been set on the loaded submission through the model, so the check
    // runs after binding. When the type is UNKNOWN, the commit is skipped.
    if( sub.getType() == SubmissionType.UNKNOWN ) {
      addFieldError("type", "Submission Type cannot be Unknown");
      return "input";
    }
    
    try {
      HibernateUtils.commit( this.getHibernateSession() );
      this.prepare();
      return "success";
    }
    catch (Exception ex) {
      addActionError(ex);
      return "input";
    }
  }

  
  /**
   * Required by Cancellable; cancelling does nothing here.
   */
  @Override
  public void cleanupOnCancel() {
    
  }
  

}
