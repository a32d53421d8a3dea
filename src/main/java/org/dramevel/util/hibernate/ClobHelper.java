/*
 * Holds one character large object for one table row, either in an in-memory ClobImpl buffer or in
 * the database, and switches between them with a persisted flag that the Hibernate event handlers
 * set. A constructor flag chooses sequence variants: SequenceClobImpl buffers, SequenceClobWriter
 * database writers, and cleaning of strings through SequenceUtils before writing. Readers,
 * writers, strings and lengths all branch on the flag, and getLength reuses getReader. The
 * post-commit handler copies a non-empty buffer to the database through doUpdate and then runs
 * CommitWork, and doDelete removes the row and resets all state.
 */
package org.dramevel.util.hibernate;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.dramevel.db.ClobImpl;
import org.dramevel.db.ClobReader;
import org.dramevel.db.ClobWriter;
import org.dramevel.db.SequenceClobImpl;
import org.dramevel.db.SequenceClobWriter;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.CommitWork;
import org.dramevel.util.SequenceUtils;
import org.dramevel.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper for working with CLOBs.
 */
public class ClobHelper {
  private static final Logger sf_logger = LoggerFactory.getLogger(ClobHelper.class);
  private String m_tableName;
  private String m_idColumnName;
  private String m_clobColumnName;
  /**
   * Fixed at construction; picks the buffer class in every lazy creation and the writer class in
   * getWriter, and turns on cleaning in setString.
   */
  private boolean m_isSequence;
  private ClobImpl m_clob;
  private boolean m_isDataPersisted;
  private Session m_session;


  /**
   * Constructor.
   */
  public ClobHelper(String tableName, String idColumnName, String clobColumnName, boolean isSequence) {
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_clobColumnName = clobColumnName;
    m_isSequence = isSequence;
  }


  /**
   * A missing buffer is created lazily with the class chosen by m_isSequence, so a caller gets an
   * empty reader rather than null.
   */
  public Reader getReader(Serializable id) throws PgkbException {
    try {
      if (m_isDataPersisted) {
        if (m_session != null && m_session.isConnected()) {
          return new ClobReader(m_session, id, m_tableName, m_idColumnName, m_clobColumnName);
        } else {
          return new ClobReader(id, m_tableName, m_idColumnName, m_clobColumnName);
        }
      } else {
        if (m_clob == null) {
          if (m_isSequence) {
            m_clob = new SequenceClobImpl();
          } else {
            m_clob = new ClobImpl();
          }
        }
        return m_clob.getCharacterStream();
      }
    } catch (Exception ex) {
      throw new PgkbException("Cannot get reader", ex);
    }
  }


  public String getString(Serializable id) throws PgkbException {
    Reader r = null;
    try {
      StringBuffer buf;
      if (m_isDataPersisted) {
        // The persisted path always uses the session-less ClobReader, even when a connected
        // session is stored.
        r = new ClobReader(id, m_tableName, m_idColumnName, m_clobColumnName);
        long len = ((ClobReader)r).getLength();
        // Presizes the buffer from the stored length, for example 1000 characters gives capacity
        // 1000, and caps the capacity at Integer.MAX_VALUE because a StringBuffer capacity is an
        // int.
        if (len < Integer.MAX_VALUE) {
          buf = new StringBuffer((int)len);
        } else {
          buf = new StringBuffer(Integer.MAX_VALUE);
        }
      } else {
        if (m_clob == null) {
          if (m_isSequence) {
            m_clob = new SequenceClobImpl();
          } else {
            m_clob = new ClobImpl();
          }
        }
        r = m_clob.getCharacterStream();
        buf = new StringBuffer(256);
      }
      char[] cbuf = new char[256];
      int len;
      // Reads 256 characters at a time and stops when read returns -1 at end of stream, or 0.
      while ((len = r.read(cbuf)) > 0) {
        buf.append(cbuf, 0, len);
      }
      return buf.toString();
    } catch (Exception ex) {
      throw new PgkbException("Cannot get string for " + id, ex);
    } finally {
      IOUtils.closeQuietly(r);
    }
  }


  public long getLength(Serializable id) throws PgkbException {
    ClobReader r = null;
    try {
      if (m_isDataPersisted) {
        // The cast holds because getReader returns a ClobReader whenever the data is persisted;
        // the reader is opened only to ask for its length and is closed in finally.
        r = (ClobReader)getReader(id);
        return r.getLength();
      } else {
        if (m_clob == null) {
          return 0;
        }
        return m_clob.length();
      }
    } catch (Exception ex) {
      throw new PgkbException("Cannot get length", ex);
    } finally {
      IOUtils.closeQuietly(r);
    }
  }


  /**
   * The caller owns the returned writer and must close it. On the buffer path, any existing
   * contents are truncated first, and writing starts at position 1, the first character.
   */
  public Writer getWriter(Serializable id) throws PgkbException {
    try {
      if (m_isDataPersisted) {
        if (m_session != null && m_session.isConnected()) {
          if (m_isSequence) {
            return new SequenceClobWriter(m_session, false, id, m_tableName, m_idColumnName, m_clobColumnName, true);
          } else {
            return new ClobWriter(m_session, false, id, m_tableName, m_idColumnName, m_clobColumnName, true);
          }
        } else {
          if (m_isSequence) {
            return new SequenceClobWriter(id, m_tableName, m_idColumnName, m_clobColumnName);
          } else {
            return new ClobWriter(id, m_tableName, m_idColumnName, m_clobColumnName);
          }
        }
      } else {
        if (m_clob == null) {
          if (m_isSequence) {
            m_clob = new SequenceClobImpl();
          } else {
            m_clob = new ClobImpl();
          }
        } else {
          m_clob.truncate(0);
        }
        return m_clob.setCharacterStream(1);
      }
    } catch (Exception ex) {
      throw new PgkbException("Cannot write data", ex);
    }
  }


  /**
   * Sets character data using a String.
   */
  public void setString(Serializable id, String data) throws PgkbException {
    Writer w = getWriter(id);
    try {
      if (m_isSequence) {
        // Only sequence helpers clean the text; a null data fails at toCharArray and is wrapped in
        // PgkbException.
        data = SequenceUtils.cleanSequence(data);
      }
      w.write(data.toCharArray());
      w.close();
      // Clearing the reference after a successful close keeps the finally block from closing it a
      // second time.
      w = null;
    } catch (Exception ex) {
      throw new PgkbException("Cannot write data", ex);
    } finally {
      IOUtils.closeQuietly(w);
    }
  }


  /**
   * Saves changed or inserted data to the database.
   */
  public void doUpdate(Serializable id) throws SQLException, IOException {
    // Copies only a non-empty buffer; it always builds a plain ClobWriter, whatever m_isSequence
    // says, and passes false as the last argument where getWriter passes true.
    if (m_clob != null) {
      if (sf_logger.isDebugEnabled()) {
        sf_logger.debug("Saving data for Attachment " + id);
      }
      Reader reader = null;
      Writer writer = null;
      try {
        if (m_clob.length() > 0) {
          writer = new ClobWriter(m_session, false, id, m_tableName, m_idColumnName, m_clobColumnName, false);
          reader = m_clob.getCharacterStream();
          StreamUtils.copy(reader, writer);
          writer.close();
          // purge data
          m_clob = null;
          m_isDataPersisted = true;
        }
      } finally {
        IOUtils.closeQuietly(reader);
        IOUtils.closeQuietly(writer);
      }
    }
  }


  // should be called on hibernate's post-load event
  public void handlePostLoadEvent(Session session) throws HibernateException {
    m_isDataPersisted = true;
    m_session = session;
  }


  // should be called on the hibernate's post-commit event
  public void handlePostCommitEvent(Session session, Serializable id) throws HibernateException {
    try {
      // The session has to be stored before doUpdate, which writes through m_session without
      // checking it.
      m_session = session;
      doUpdate(id);
      session.doWork(new CommitWork());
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
      // Deletes the entire row whose id matches, with the id bound at parameter position 0; ids
      // other than Long or String throw before any state is reset.
      SQLQuery query = m_session.createSQLQuery("DELETE FROM " + m_tableName + " WHERE " + m_idColumnName + "=?");
      if (id instanceof Long) {
        query.setLong(0, (Long)id);
      } else if (id instanceof String) {
        query.setString(0, (String)id);
      } else {
        throw new UnsupportedOperationException("Only supporting id of type Long or String for now");
      }
      query.executeUpdate();
    }
    m_clob = null;
    m_isDataPersisted = false;
    m_session = null;
  }
}
