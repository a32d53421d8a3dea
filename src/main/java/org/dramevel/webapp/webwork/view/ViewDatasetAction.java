/*
 * Loads a Dataset through the tabbed view base action, then picks the event to show from the
 * history of its first submission record.
 */
package org.dramevel.webapp.webwork.view;

import org.dramevel.api.Dataset;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.submission.Submission;
import org.dramevel.util.SubmissionUtils;

/**
 * Controller for viewing Datasets.
 *
 */
public class ViewDatasetAction extends AbstractViewTabbedObjectAction<Dataset> {

  public String execute() {
    try {
      doExecute();
      // Only the first record of the submission set is consulted; SubmissionUtils chooses the
      // event from that record's history.
      Submission sub = getObject().getSubmissionRecords().first();
      setDataEvent(SubmissionUtils.getLastNonXmlSubmitEvent(sub.getHistory()));

      return SUCCESS;
    }
    catch (PgkbException ex) {
      addActionError(ex);
      return ERROR;
    }
  }

}
