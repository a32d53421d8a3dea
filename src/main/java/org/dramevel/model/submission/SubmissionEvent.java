/*
 * Contract for one entry in a submission's history. An entry records its event type, a timestamp,
 * the submitter, a free-text note, and an optional data payload with its own data type and
 * description. The payload is written from a byte array or a stream and read back as a stream.
 * Payload access can throw PgkbException.
 */
package org.dramevel.model.submission;

import java.io.InputStream;
import java.util.Date;

import org.dramevel.exception.PgkbException;
import org.dramevel.model.BasicObject;
import org.dramevel.model.user.User;

/**
 * Event in a submission's history.
 *
 */

public interface SubmissionEvent extends BasicObject, Comparable<SubmissionEvent> {

  Submission getParent();

  SubmissionEventType getType();

  void setType(SubmissionEventType type);


  Date getTimestamp();

  void setTimestamp(Date timestamp);


  User getSubmitter();

  void setSubmitter(User submitter);


  String getNote();

  void setNote(String note);


  SubmissionEventDataType getDataType();

  void setDataType(SubmissionEventDataType dataType);


  String getDataDescription();

  void setDataDescription(String dataDescription);


  /**
   * Payload reads, writes and size can fail with PgkbException, so callers must handle it even for
   * in-memory data.
   */
  InputStream getData() throws PgkbException;

  void setData(byte[] data) throws PgkbException;

  void setData(InputStream data) throws PgkbException;

  long getDataSize() throws PgkbException;
}
