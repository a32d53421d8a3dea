/*
 * Lets a user with the DRAMEVEL_DEV privilege change one submission event that the base class has
 * loaded. The event can be changed in two ways: execute commits fields already bound onto the
 * event, and updateData replaces the event's data with an uploaded file. getModel exposes the
 * loaded event so that request values land on it. validate adds a privilege error for any other
 * user. Both action methods commit the Hibernate session and return "success", or record the
 * exception and return "input".
 */
package org.dramevel.webapp.webwork.submission;

import com.opensymphony.xwork.ModelDriven;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.util.UserUtils;
import org.dramevel.webapp.webwork.ActionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edits a single submission event.
 */
public class EditEventAction extends AbstractUpdateObjectAction<SubmissionEvent> implements ModelDriven {
  // public statics
  public static final String FILE_PARAM = "dataFile";
  // private vars
  private static final Logger sf_logger = LoggerFactory.getLogger(EditEventAction.class);

  /**
   * @see AbstractUpdateObjectAction#getObjCls
   */
  @Override
  public String getObjCls() {
    // Names the kind of object the base class works with, and it must agree with the
    // SubmissionEvent type that getObject returns.
    return "SubmissionEvent";
  }


  public String getSubmissionId() {
    SubmissionEvent event = getObject();
    // Gives null when no event was loaded, so callers must handle a missing id.
    if (event != null) {
      return event.getParent().getSubmissionId();
    }
    return null;
  }


  @Override
  public Object getModel() {
    return getObject();
  }


  /**
   * Returns the uploaded file specified by FILE_PARAM.
   */
  public File getDataFile() {
    // Looks up the upload by the "dataFile" parameter; updateData treats a null result as no file
    // sent.
    return ActionUtils.getDataFile(FILE_PARAM);
  }


  /**
   * Workflow
   */
  public void validate() {
    if (sf_logger.isDebugEnabled()) {
      sf_logger.debug("Validating");
    }

    // Errors already recorded, for example while loading, block the action anyway, so the
    // privilege check is skipped and adds no second error.
    if (hasErrors()) {
      return;
    }

    User user = this.getUser();
    // Only DRAMEVEL_DEV users may edit submission events.
    if (!UserUtils.hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV)) {
      addActionError(getText("err.privs"));
    }

  }


  /**
   * Commits the changes that have already been loaded into the object.
   */
  public String execute() {
    if (sf_logger.isDebugEnabled())
      sf_logger.debug("Start");
    
    try {
      HibernateUtils.commit( this.getHibernateSession() );
      return "success";
    }
    catch (Exception ex) {
      this.addActionError(ex);
      return "input";
    }
  }


  /**
   * Set the data for the event.
   */
  public String updateData() {
    File file = this.getDataFile();
    // A missing upload is reported on the dataFile field rather than as an action error, and
    // nothing is committed.
    if (file == null) {
      this.addFieldError(EditEventAction.FILE_PARAM, this.getText("submission.file.required"));
      return "input";
    }

    FileInputStream input = null;
    try {
      SubmissionEvent event = this.getObject();
      input = new FileInputStream(file);
      // The stream is closed only in the finally block, after the commit, so it stays open while
      // setData and the commit run.
      event.setData(input);
      event.setDataDescription(ActionUtils.getDataFilename(EditEventAction.FILE_PARAM));
      HibernateUtils.commit( this.getHibernateSession() );
      return "success";
    }
    catch (Exception ex) {
      addActionError(ex);
      return "input";
    }
    finally {
      // closeQuietly also accepts null, which covers a failure before the stream was opened.
      IOUtils.closeQuietly(input);
    }
  }

}
