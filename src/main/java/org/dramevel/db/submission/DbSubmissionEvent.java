package org.dramevel.db.submission;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.dramevel.db.user.DbUser;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.hibernate.PostLoadEventHandler;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.submission.Submission;
import org.dramevel.model.submission.SubmissionEvent;
import org.dramevel.model.submission.SubmissionEventDataType;
import org.dramevel.model.submission.SubmissionEventType;
import org.dramevel.model.user.User;
import org.dramevel.util.comparators.SubmissionEventComparator;
import org.dramevel.util.hibernate.BlobHelper;

/**
 * DbSubmissionEvent class for Hibernate.
 *
 */
@Entity
@Table(name = "TrackingEvents", schema = "PgkbComm")
@AttributeOverride(name = "id", column = @Column(name = "trackingEventId"))
public class DbSubmissionEvent extends AbstractBasicObject implements SubmissionEvent, PostLoadEventHandler,
    PostCommitEventHandler, DeleteEventHandler {

  /**
   * Set only through setParent, which Submission.addHistory and removeHistory call. This field is
   * the owning side of the submission's history mapping.
   */
  private Submission m_parent;
  private User m_submitter;
  private Date m_timestamp;
  private SubmissionEventType m_type;
  private String m_note;
  private SubmissionEventDataType m_dataType = SubmissionEventDataType.NONE;
  private String m_dataDescription;
  /**
   * Blob content is kept outside this entity's mapped columns. The helper reads and writes it by
   * this event's id.
   */
  private BlobHelper m_blobHelper = new BlobHelper("TrackingEventBlobs", "TrackingEventId", "TrackingEventBlob");


  /**
   * Gets the {@link Submission} with which this event is associated.
   */
  @Override
  @ManyToOne(targetEntity = DbSubmission.class)
  @JoinColumn(name = "submissionId")
  public Submission getParent() {
    return m_parent;
  }

  /**
   * Sets the {@link Submission} this event is associated with. Use {@link Submission#addHistory} to add a
   * {@link SubmissionEvent} to a {@link Submission}.
   */
  protected void setParent(Submission parent) {
    m_parent = parent;
  }

  /**
   * Gets the {@link SubmissionEventType}.
   */
  @Override
  @Column(name = "trackingEventTypeId")
  @Type(type = "submissionEventType")
  @NotNull
  public SubmissionEventType getType() {
    return m_type;
  }

  /**
   * Sets the {@link SubmissionEventType}
   */
  @Override
  public void setType(SubmissionEventType type) {
    m_type = type;
  }

  /**
   * Gets the timestamp of this event.
   */
  @Override
  @Column(name = "eventTimestamp_int")
  @Type(type = "preciseDate")
  @NotNull
  public Date getTimestamp() {
    return m_timestamp;
  }

  /**
   * Sets the timestamp for this event.
   */
  @Override
  public void setTimestamp(Date timestamp) {
    m_timestamp = timestamp;
  }

  /**
   * Gets the {@link User} who submitted this particular event.
   */
  @Override
  @OneToOne(targetEntity = DbUser.class,
      cascade = {
        CascadeType.MERGE,
        CascadeType.REFRESH
      }
  )
  @JoinColumn(name = "userId")
  @NotNull
  public User getSubmitter() {
    return m_submitter;
  }

  /**
   * Sets the {@link User} who submitted this particular event.
   */
  @Override
  public void setSubmitter(User submitter) {
    m_submitter = submitter;
  }

  /**
   * Gets the notes the {@link User} submitted for the {@link SubmissionEvent}.
   */
  @Override
  @Column(name = "notes")
  @Length(max = 4000)
  public String getNote() {
    return m_note;
  }

  /**
   * Sets the notes the {@link User} submitted for the {@link SubmissionEvent}.
   */
  @Override
  public void setNote(String note) {
    m_note = note;
  }

  /**
   * Gets the type of data that is attached to this {@link SubmissionEvent}.
   */
  @Override
  @Column(name = "blobType")
  @Type(type = "submissionEventDataType")
  @NotNull
  public SubmissionEventDataType getDataType() {
    return m_dataType;
  }

  /**
   * Sets the type of data that is attached to this {@link SubmissionEvent}.
   */
  @Override
  public void setDataType(SubmissionEventDataType type) {
    // Null is stored as NONE so that the @NotNull constraint on getDataType holds.
    if (type == null)
      m_dataType = SubmissionEventDataType.NONE;
    else
      m_dataType = type;
  }

  /**
   * Gets the data descriptions for this {@link SubmissionEvent}.
   */
  @Override
  @Column(name = "blobDesc")
  @Length(max = 4000)
  public String getDataDescription() {
    return m_dataDescription;
  }

  /**
   * Sets the data descriptions for this {@link SubmissionEvent}.
   */
  @Override
  public void setDataDescription(String description) {
    m_dataDescription = description;
  }

  /**
   * Gets the associated blob for this {@link SubmissionEvent}.
   */
  @Override
  @Transient
  public InputStream getData() throws PgkbException {
    // @Transient keeps Hibernate from mapping this. The stream comes from the blob helper, keyed
    // by getId().
    return m_blobHelper.getLob(getId());
  }

  /**
   * Sets the associated blob for this {@link SubmissionEvent}.
   */
  @Override
  public void setData(byte[] data) throws PgkbException {
    // The data is passed to the blob helper under the current id. The post-commit handler passes
    // the id again after commit.
    m_blobHelper.setLob(Long.valueOf(getId()), data);
  }

  @Override
  public void setData(InputStream data) throws PgkbException {
    m_blobHelper.setLob(Long.valueOf(getId()), data);
  }

  /**
   * Gets the size of the associated blob for this {@link SubmissionEvent}.
   */
  @Override
  @Transient
  public long getDataSize() throws PgkbException {
    return m_blobHelper.getDataSize(getId());
  }

  /**
   * Prints a {@link SubmissionEvent} in a readable format.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Each part that is present ends with a space. With type, submitter and timestamp all null,
    // the result is an empty string.
    if (m_type != null)
      sb.append(m_type.toString()).append(" ");
    if (m_submitter != null)
      sb.append("by ").append(m_submitter).append(" ");
    if (m_timestamp != null) {
      // Prints epoch milliseconds first and then a medium date with a long time in the default
      // locale and time zone.
      sb.append("on ").append(m_timestamp.getTime()).append(" / ").append(SimpleDateFormat
          .getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.LONG).format(m_timestamp));
    }

    return sb.toString();
  }

  /**
   * Compares multiple {@link SubmissionEvent} objects.
   */
  @Override
  public int compareTo(SubmissionEvent obj) {
    if (this == obj) {
      return 0;
    }
    // A submission's history is a SortedSet that uses this ordering. Two events that compare as 0
    // count as one entry, and the second add is ignored.
    return SubmissionEventComparator.getComparator().compare(this, obj);
  }

  ///////////////
  // Post-load / post-commit / delete handling
  ///////////////

  /**
   * Called after each load operation.
   */
  @Override
  public void handlePostLoadEvent(Session session) throws HibernateException {
    // Passes the session on to the blob helper after each load.
    m_blobHelper.handlePostLoadEvent(session);
  }

  /**
   * Called after each commit.
   */
  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // Passes the session and this event's id to the blob helper after each commit.
    m_blobHelper.handlePostCommitEvent(session, getId());
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    // Passes the session and this event's id to the blob helper when the entity is deleted.
    m_blobHelper.handleDeleteEvent(session, getId());
  }
}
