/*
 * Maps an attachment's metadata (owning user, mime type, free-text property and last-update time)
 * to PgkbComm.Attachments. The content itself lives in PgkbComm.AttachmentBlobs through a
 * BlobHelper keyed by the attachment's id. Reading and writing the data, and asking for its size,
 * all pass the current id to that helper. The class implements the post-load, post-commit and
 * delete handler interfaces and forwards each event with its session to the helper, so blob
 * handling follows the entity's Hibernate lifecycle.
 */
package org.dramevel.db;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.dramevel.api.Attachment;
import org.dramevel.api.MimeType;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.DeleteEventHandler;
import org.dramevel.hibernate.PostCommitEventHandler;
import org.dramevel.hibernate.PostLoadEventHandler;
import org.dramevel.model.AbstractNamedBasicObject;
import org.dramevel.util.hibernate.BlobHelper;

/**
 * This is JPA class represents an {@link Attachment} object model, 
 * for persisting into the database.
 *
 */
@Entity
@Table(name = "Attachments", schema="PgkbComm")
@AttributeOverride(name = "id", column = @javax.persistence.Column(name = "attachmentId"))
public class DbAttachment extends AbstractNamedBasicObject implements Attachment, PostLoadEventHandler, PostCommitEventHandler, DeleteEventHandler {

  /**
   * Must be non-blank to pass validation.
   */
  private String m_userId;
  /**
   * Only the database fills this column, since it is neither inserted nor updated, so
   * setLastUpdated changes the in-memory value alone.
   */
  private Date m_lastUpdated;
  private String m_property;
  /**
   * Required and stored in mimeTypeId through the custom mimeType Hibernate type.
   */
  private MimeType m_mimeType;

  // Stores the attachment data in a separate blob table.
  private BlobHelper m_blobHelper = new BlobHelper("PgkbComm.AttachmentBlobs", "AttachmentId", "AttachmentBlob");

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "userId")
  @NotBlank
  public String getUserId() {
    return m_userId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setUserId(String userId) {
    this.m_userId = userId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "lastUpdated", insertable=false, updatable=false)
  public Date getLastUpdated() {
    return m_lastUpdated;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setLastUpdated(Date lastUpdated) {
    this.m_lastUpdated = lastUpdated;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Column(name = "mimeTypeId")
  @Type(type="mimeType")
  @NotNull
  public MimeType getMimeType() {
    return m_mimeType;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setMimeType(MimeType type) {
    m_mimeType = type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @javax.persistence.Column(name = "property")
  @Length(max = 4000)
  public String getProperty() {
    return m_property;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setProperty(String value) {
    m_property = value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Transient
  public InputStream getData() throws PgkbException {
    // Content is looked up by this attachment's id, the same key that both setData overloads and
    // getDataSize use.
    return m_blobHelper.getLob(this.getId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setData(byte[] data) throws PgkbException {
    m_blobHelper.setLob(getId(), data);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setData(InputStream data) throws PgkbException {
    m_blobHelper.setLob(getId(), data);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Transient
  public long getDataSize() throws PgkbException {
    return m_blobHelper.getDataSize(getId());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Builds "<mime type> by <user> on <epoch millis> / <formatted date>" and drops each part
    // whose field is null, so an attachment with no fields set yields an empty string.
    StringBuilder sb = new StringBuilder();
    if ( null != m_mimeType ) {
      sb.append(m_mimeType.toString()).append(" ");
    }
    if ( null != m_userId ) {
      sb.append("by ").append(m_userId).append(" ");
    }
    if ( null != m_lastUpdated ) {
      sb.append("on ").append(m_lastUpdated.getTime()).append(" / ");
      // Uses the medium date style with the long time style in the default locale, and creates a
      // new formatter on each call.
      Format formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
      sb.append(formatter.format(m_lastUpdated));           
    }
    return sb.toString();
  }


  @Override
  public void handlePostLoadEvent(Session session) throws HibernateException {
    // Post-load handling receives only the session and no id.
    m_blobHelper.handlePostLoadEvent(session);
  }

  @Override
  public void handlePostCommitEvent(Session session) throws HibernateException {
    // Passes the id so the helper can deal with this attachment's blob row once the commit is
    // done.
    m_blobHelper.handlePostCommitEvent(session, getId());
  }

  @Override
  public void handleDeleteEvent(Session session) throws HibernateException {
    // Passes the id so the helper can deal with the matching blob row when the attachment is
    // deleted.
    m_blobHelper.handleDeleteEvent(session, getId());
  }
}
