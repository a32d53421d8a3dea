/*
 * Maps one row of the SubmissionProcessingStates table, keyed by its own generated ID, recording
 * for one submission ID whether it needs processing, is being processed, or is being summarized on
 * preview or on live. Each getter carries the column mapping, and the three dates use the
 * "preciseDate" Hibernate type. Every setter just stores its value, except setNotes, which
 * shortens overlong text.
 */
package org.dramevel.db.submission;

import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.dramevel.api.submission.SubmissionProcessingState;
import org.dramevel.model.AbstractBasicObject;

/**
 * DbSubmissionProcessingState class for Hibernate.
 *
 */
@Entity
@Table(name = "SubmissionProcessingStates", schema = "PgkbComm")
@AttributeOverride(name = "id", column = @Column(name = "submissionProcessingStateId"))
public class DbSubmissionProcessingState extends AbstractBasicObject implements SubmissionProcessingState {

  /**
   * Held as a plain string column rather than an association, so loading this row never loads the
   * matching Submission entity.
   */
  private String m_submissionId;
  private String m_processor;
  private boolean m_needsProcessing;
  private boolean m_beingProcessed;
  /**
   * Preview and live summarizing are tracked by separate flags, so one can be running while the
   * other is not.
   */
  private boolean m_isBeingSummarizedOnPreview;
  private boolean m_isBeingSummarizedOnLive;
  /**
   * All three dates start null on a new object and stay null until set.
   */
  private Date m_lastProcessedTimestamp;
  private Date m_lastSummarizedTimestamp;
  private Date m_timestamp;
  private String m_notes;

  @Override
  @Column(name = "submissionId")
  public String getSubmissionId() {
    return m_submissionId;
  }

  @Override
  public void setSubmissionId(String submissionId) {
    m_submissionId = submissionId;
  }

  @Override
  @Column(name = "processor")
  public String getProcessor() {
    return m_processor;
  }

  @Override
  public void setProcessor(String processor) {
    m_processor = processor;
  }

  /**
   * Java defaults boolean fields to false, so a freshly built state reports neither needing nor
   * undergoing processing until a setter changes it.
   */
  @Override
  @Column(name = "needsProcessing")
  public boolean isNeedsProcessing() {
    return m_needsProcessing;
  }

  @Override
  public void setNeedsProcessing(boolean needsProcessing) {
    m_needsProcessing = needsProcessing;
  }

  @Override
  @Column(name = "beingProcessed")
  public boolean isBeingProcessed() {
    return m_beingProcessed;
  }

  @Override
  public void setBeingProcessed(boolean beingProcessed) {
    m_beingProcessed = beingProcessed;
  }

  @Override
  @Column(name = "beingSummarizedOnPreview")
  public boolean isBeingSummarizedOnPreview() {
    return m_isBeingSummarizedOnPreview;
  }

  @Override
  public void setBeingSummarizedOnPreview(boolean beingSummarizedOnPreview) {
    m_isBeingSummarizedOnPreview = beingSummarizedOnPreview;
  }

  @Override
  @Column(name = "beingSummarizedOnLive")
  public boolean isBeingSummarizedOnLive() {
    return m_isBeingSummarizedOnLive;
  }

  @Override
  public void setBeingSummarizedOnLive(boolean beingSummarizedOnLive) {
    m_isBeingSummarizedOnLive = beingSummarizedOnLive;
  }

  @Override
  @Column(name = "processedTimestamp")
  @Type(type = "preciseDate")
  public Date getLastProcessedTimestamp() {
    return m_lastProcessedTimestamp;
  }

  @Override
  public void setLastProcessedTimestamp(Date timestamp) {
    m_lastProcessedTimestamp = timestamp;
  }

  @Override
  @Column(name = "summarizedTimestamp")
  @Type(type = "preciseDate")
  public Date getLastSummarizedTimestamp() {
    return m_lastSummarizedTimestamp;
  }

  @Override
  public void setLastSummarizedTimestamp(Date timestamp) {
    m_lastSummarizedTimestamp = timestamp;
  }

  @Override
  @Column(name = "timestamp")
  @Type(type = "preciseDate")
  public Date getTimestamp() {
    return m_timestamp;
  }

  @Override
  public void setTimestamp(Date timestamp) {
    m_timestamp = timestamp;
  }

  @Override
  @Column(name = "notes")
  public String getNotes() {
    return m_notes;
  }

  @Override
  public void setNotes(String notes) {
    // Notes over 4000 characters keep their first 3996 plus "...", 3999 in all; a 5000-character
    // note becomes 3996 characters followed by "...". Null and shorter notes are stored unchanged.
    if (notes != null && notes.length() > 4000) {
      m_notes = notes.substring(0, 3996) + "...";
    } else {
      m_notes = notes;
    }
  }
}
