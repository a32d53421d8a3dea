package org.dramevel.model;

import java.util.Date;
import java.util.SortedSet;

import org.dramevel.model.submission.Submission;

/**
 * This interface specifies shared methods of accession objects that are under the management of a lab.
 *
 */
public interface AccessionObject extends AccessionIdentifier {

  /**
   * Gets the timestamp (last updated) of this object.
   */
  Date getTimestamp();


  /**
   * Sets the timestamp (last updated) of this object.
   */
  void setTimestamp(Date timestamp);


  /**
   * Gets the note.
   */
  String getNote();


  /**
   * Sets the note.
   */
  void setNote(String note);


  /**
   * Return whether the item has been curated.
   */
  boolean isCurated();


  /**
   * Sets whether the item has been curated.
   */
  void setCurated(boolean curated);


  /**
   * Gets the submission records.
   */
  SortedSet<Submission> getSubmissionRecords();

  /**
   * Adds a submission record.
   */
  void addSubmissionRecord(Submission sub);

  /**
   * Removes a submission record.
   */
  void removeSubmissionRecord(Submission sub);

  /**
   * Remove all submission records from the object.
   */
  void removeAllSubmissionRecords();
}
