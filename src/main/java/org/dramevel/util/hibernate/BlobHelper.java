/*
 * Holds one binary large object for one table row, either in an in-memory BlobImpl buffer or in
 * the database, and picks between the two with a persisted flag. Until a post-load or post-commit
 * event marks the row as persisted, reads and writes use the buffer. After that, they go through
 * BlobInputStream or BlobOutputStream keyed by table, id column, blob column and id, using the
 * stored session when it is connected and the session-less constructors otherwise. The post-commit
 * handler copies the buffer to the database through doUpdate and then runs CommitWork. Deleting
 * removes the row and resets the helper to its starting state.
 */
package org.dramevel.util.hibernate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;

import javax.persistence.Transient;

import org.apache.commons.io.IOUtils;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.db.BlobImpl;
import org.dramevel.db.BlobInputStream;
import org.dramevel.db.BlobOutputStream;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.CommitWork;
import org.dramevel.util.DbUtils;
import org.dramevel.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper for working with BLOBs.
 */
public class BlobHelper {
  private static final Logger sf_logger = LoggerFactory.getLogger(BlobHelper.class);
  private String m_tableName;
  private String m_idColumnName;
  private String m_blobColumnName;
  private BlobImpl m_blob;
  /**
   * False until a post-load event, a post-commit event or a doUpdate that writes data sets it, and
   * cleared again by doDelete; every accessor branches on it to pick the database or the buffer.
   */
  private boolean m_isDataPersisted;
  /**
   * Set by the event handlers and cleared by doDelete; the accessors use it only while
   * isConnected() returns true.
   */
  private Session m_session;


  /**
   * Constructor.
   */
  public BlobHelper(String tableName, String idColumnName, String blobColumnName) {
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_blobColumnName = blobColumnName;
  }


  /**
   * When the data is not persisted and no buffer exists yet, an empty BlobImpl is created so the
   * caller still gets a stream; any failure is wrapped in PgkbException.
   */
  public InputStream getLob(Serializable id) throws PgkbException {
    try {
      if (m_isDataPersisted) {
        if (m_session != null && m_session.isConnected()) {
          return new BlobInputStream(m_session, id, m_tableName, m_idColumnName, m_blobColumnName);
        } else {
          return new BlobInputStream(id, m_tableName, m_idColumnName, m_blobColumnName);
        }
      } else {
        if (m_blob == null) {
          m_blob = new BlobImpl();
        }
        return m_blob.getBinaryStream();
      }
    } catch (Exception ex) {
      throw new PgkbException("Cannot read data", ex);
    }
  }


  /**
   * The persisted path writes the whole array to a database stream; otherwise the existing buffer
   * is emptied with truncate(0) before setBytes writes from position 1, the first byte in JDBC's
   * 1-based positions.
   */
  public void setLob(Serializable id, byte[] data) throws PgkbException {
    OutputStream out = null;
    try {
      if (m_isDataPersisted) {
        if (m_session != null && m_session.isConnected()) {
          out = new BlobOutputStream(m_session, false, id, m_tableName, m_idColumnName, m_blobColumnName);
        } else {
          out = new BlobOutputStream(id, m_tableName, m_idColumnName, m_blobColumnName);
        }
        out.write(data);
        out.close();
      } else {
        if (m_blob == null) {
          m_blob = new BlobImpl();
        } else {
          m_blob.truncate(0);
        }
        m_blob.setBytes(1, data);
      }
    } catch (Exception ex) {
      throw new PgkbException("Cannot write data", ex);
    } finally {
      // Closes the stream again when write or close threw, so the database stream is not left
      // open.
      IOUtils.closeQuietly(out);
    }
  }


  /**
   * Both paths end in one OutputStream that StreamUtils.copy fills, and setBinaryStream(1) starts
   * writing at the first byte of the emptied buffer. The caller's input stream is closed in the
   * finally block on success and failure alike, so it cannot be reused afterwards.
   */
  public void setLob(Serializable id, InputStream data) throws PgkbException {
    OutputStream out = null;
    try {
      if (m_isDataPersisted) {
        if (m_session != null && m_session.isConnected()) {
          out = new BlobOutputStream(m_session, false, id, m_tableName, m_idColumnName, m_blobColumnName);
        } else {
          out = new BlobOutputStream(id, m_tableName, m_idColumnName, m_blobColumnName);
        }
      } else {
        if (m_blob == null) {
          m_blob = new BlobImpl();
        } else {
          m_blob.truncate(0);
        }
        out = m_blob.setBinaryStream(1);
      }
      StreamUtils.copy(data, out);
      out.close();
    } catch (Exception ex) {
      throw new PgkbException("Cannot write data", ex);
    } finally {
      IOUtils.closeQuietly(data);
      IOUtils.closeQuietly(out);
    }
  }


  /**
   * Gets the size of the data, depending on whether it has been persisted or not.
   */
  @Transient
  public long getDataSize(Serializable id) throws PgkbException {
    try {
      if (m_isDataPersisted) {
        if (m_session != null && m_session.isConnected()) {
          return DbUtils.getLobLength(m_session, true, id, m_tableName, m_idColumnName, m_blobColumnName);
        } else {
          return DbUtils.getLobLength(true, id, m_tableName, m_idColumnName, m_blobColumnName);
        }
      } else {
        // Unlike getLob, a missing buffer is reported as size 0 without creating one.
        if (m_blob == null) {
          return 0;
        }
        return m_blob.length();
      }
    } catch (Exception ex) {
      throw new PgkbException("Cannot read data", ex);
    }
  }


  /**
   * Stores the pending binary data into the database.
   */
  public void doUpdate(Serializable id) throws SQLException, IOException {
    // Writes only when the buffer holds at least one byte; a null or empty buffer leaves both the
    // buffer and the persisted flag unchanged. It uses m_session directly, without the connected
    // check, so the session must be set first, as handlePostCommitEvent does.
    if (m_blob != null) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Saving data for Attachment " + id);
      }
      OutputStream out = null;
      InputStream in = null;
      try {
        if (m_blob.length() > 0) {
          out = new BlobOutputStream(m_session, false, id, m_tableName, m_idColumnName, m_blobColumnName);
          in = m_blob.getBinaryStream();
          StreamUtils.copy(in, out);
          out.close();
          // purge data
          m_blob = null;
          m_isDataPersisted = true;
        }
      } finally {
        IOUtils.closeQuietly(out);
        IOUtils.closeQuietly(in);
      }
    }
  }


  // should be called on hibernate's post-load event
  public void handlePostLoadEvent(Session session) throws HibernateException {
    m_isDataPersisted = true;
    m_session = session;
  }


  // should be called on hibernate's post-commit event
  public void handlePostCommitEvent(Session session, Serializable id) throws HibernateException {
    try {
      // The session is stored before doUpdate because doUpdate writes through it.
      m_session = session;
      doUpdate(id);
      session.doWork(new CommitWork());
      // Set even when doUpdate wrote nothing, so from here on reads and sizes come from the
      // database.
      m_isDataPersisted = true;
    } catch (Exception ex) {
      throw new HibernateException("Error handling post-flush event", ex);
    }
  }


  // should be called on hibernate's delete event
  public void handleDeleteEvent(Session session, Serializable id) throws HibernateException {
    try {
      m_session = session;
      doDelete(id);
    } catch (SQLException ex) {
      throw new HibernateException("Error handling delete event", ex);
    }
  }

  /**
   * Deletes the LOB data from the database.
   */
  public void doDelete(Serializable id) throws SQLException {
    if (m_isDataPersisted) {
      // Removes the whole row with the matching id, not just the blob column, bound as parameter
      // position 0.
      SQLQuery query = m_session.createSQLQuery("DELETE FROM " + m_tableName + " WHERE " + m_idColumnName + "=?");
      if (id instanceof Long) {
        query.setLong(0, (Long)id);
      } else if (id instanceof String) {
        query.setString(0, (String)id);
      } else {
        // Other id types throw here, before the state below is reset.
        throw new UnsupportedOperationException("Only supporting id of type Long or String for now");
      }
      query.executeUpdate();
    }
    // Runs whether or not a row was deleted, leaving the helper as a newly constructed one.
    m_blob = null;
    m_isDataPersisted = false;
    m_session = null;
  }
}
