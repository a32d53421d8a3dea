package org.dramevel.db;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows a CLOB to be used like a regular Java Writer.
 * The clob is truncated on open and the cursor is positioned at its beginning -- use {@link #truncate}.
 * If Clob.setCharacterStream fails, a backup plan dumps all the streams
 * into a char array, then writes the array into the clob.  This is obviously not
 * a great solution for big data.
 */
public class ClobWriter extends Writer
{
  private static final Logger sf_logger = LoggerFactory.getLogger(ClobWriter.class);
  private Serializable m_id;
  private String       m_tableName;
  private String       m_idColumnName;
  private String       m_clobColumnName;
  private Session      m_session;
  boolean              m_commitConnection;
  boolean              m_closeConnection;

  private Clob         m_clob;
  private boolean      m_acquireLock;
  private Writer       m_writer;

  /**
   * Opens a database session, acquires a lock and automatically commits and closes on close.
   */
  public ClobWriter(Serializable id, String tableName, String idColumnName, String clobColumnName) throws SQLException
  {
    // close() commits and closes this owned session; initialize() closes it if setup fails.
    m_session = HibernateUtils.getSession();
    m_commitConnection = true;
    m_closeConnection = true;
    m_acquireLock = true;

    initialize(id, tableName, idColumnName, clobColumnName);
  }

  /**
   * Calls {@link #ClobWriter(Session, boolean, Serializable, String, String, String, boolean)} with commitOnClose and
   * acquireLock both true.
   */
  public ClobWriter(Session session, Serializable id, String tableName, String idColumnName, String clobColumnName) throws SQLException
  {
    this(session, true, id, tableName, idColumnName, clobColumnName, true);
  }

  /**
   * Constructor. If commitOnClose is false, the caller must commit the session.
   * The retrieved CLOB will be locked (unless acquireLock is false), so commit
   * ASAP!
   *
   * @param commitOnClose whether to commit on {@link #close} or not
   * @param acquireLock whether to lock the clob or not
   */
  public ClobWriter(Session session, boolean commitOnClose, Serializable id, String tableName, String idColumnName,
                    String clobColumnName, boolean acquireLock) throws SQLException
  {
    // The caller's session must be connected. This writer never closes it.
    if (!session.isConnected()) {
      throw new IllegalArgumentException("Connection is closed");
    }

    m_session = session;
    m_commitConnection = commitOnClose;
    m_closeConnection = false;
    m_acquireLock = acquireLock;

    initialize(id, tableName, idColumnName, clobColumnName);
  }

  /**
   * Makes sure the row holds an empty clob and opens a writer at its first character. An existing
   * clob is truncated to 0, a null clob is replaced with an empty one, and a missing row is
   * inserted. The update and insert are committed here only when commitOnClose is true.
   */
  private void initialize(Serializable id, String tableName, String idColumnName, String clobColumnName) throws SQLException
  {
    m_id = id;
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_clobColumnName = clobColumnName;

    m_session.doWork(new Work()
    {
      public void execute(Connection conn) throws SQLException
      {
        PreparedStatement pStmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean gotError = false;

        try {
          DatabaseMetaData metadata = conn.getMetaData();

          // select the appropriate row from the appropriate table and acquire a lock, if possible
          StringBuilder selectSqlBuf = new StringBuilder().
            append("SELECT ").append(m_clobColumnName).append(" FROM ").append(m_tableName).
            append(" WHERE ").append(m_idColumnName).append("=?");
          // The lock is taken only when requested and supported by the driver, and it lasts until
          // the session commits.
          if (m_acquireLock && metadata.supportsSelectForUpdate()) {
            selectSqlBuf.append(" FOR UPDATE");
          }
          pStmt = conn.prepareStatement(selectSqlBuf.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
          pStmt.setObject(1, m_id);
          m_clob = null;
          rs = pStmt.executeQuery();

          // if there's an existing clob for this accession, retrieve it.
          if (rs.next()) {
            m_clob = rs.getClob(m_clobColumnName);
            if (m_clob != null) {
              // Old content is gone from this point, even if nothing is written before close.
              m_clob.truncate(0);
            }
            else {
              JdbcUtils.close(rs);

              StringBuilder updateSqlBuf = new StringBuilder().
                append("update ").append(m_tableName).append(" set ").append(m_clobColumnName).
                append(" = ");

              // put in an empty clob to begin with
              if (metadata.getDatabaseProductName().equalsIgnoreCase("oracle")) {
                updateSqlBuf.append("empty_clob()");
              }
              else {
                updateSqlBuf.append("''");
              }

              updateSqlBuf.append(" where ").append(m_idColumnName).append(" = ?");

              PreparedStatement updateStmt = conn.prepareStatement(updateSqlBuf.toString());
              stmt = updateStmt;
              updateStmt.setObject(1, m_id);
              updateStmt.execute();
              stmt.close();

              // When commitOnClose is false the update stays in the caller's transaction. The
              // re-select runs on the same connection, so it still sees the row.
              if (m_commitConnection) {
                HibernateUtils.commit(m_session);
              }

              // Re-runs the original select to get the clob that now exists.
              rs = pStmt.executeQuery();
              if (rs.next()) {
                m_clob = rs.getClob(m_clobColumnName);
              }
            }
          }

          // if there's no accession, need to create it
          else {

            JdbcUtils.close(rs);

            StringBuilder insertSqlBuf = new StringBuilder().
              append("INSERT INTO ").append(m_tableName).append(" (").append(m_idColumnName).append(", ").append(m_clobColumnName).append(") VALUES (?, ");
            if (metadata.getDatabaseProductName().equalsIgnoreCase("oracle")) {
              insertSqlBuf.append("empty_clob())");
            }
            else {
              insertSqlBuf.append("'')");
            }

            PreparedStatement insertStmt = conn.prepareStatement(insertSqlBuf.toString());
            stmt = insertStmt;
            insertStmt.setObject(1, m_id);
            insertStmt.execute();
            stmt.close();

            if (m_commitConnection) {
              HibernateUtils.commit(m_session);
            }

            rs = pStmt.executeQuery();
            if (rs.next()) {
              m_clob = rs.getClob(m_clobColumnName);
            }
          }

          // Null here means the row or its clob was still not found after the update or insert.
          if (m_clob == null) {
            throw new SQLException("Could not find Clob for " + m_id + " in " + m_tableName + "." + m_clobColumnName);
          }

          try {
            // JDBC clob positions are 1-based, so 1 is the first character.
            m_writer = m_clob.setCharacterStream(1);
          }
          catch (Exception ex) {
            sf_logger.warn("Clob.setCharacterStream failed (" + ex.getMessage() + "), switching to backup plan");
            // Buffers everything in memory; close() writes the buffer with one UPDATE.
            m_writer = new CharArrayWriter();
          }
        }
        catch (Exception ex) {
          gotError = true;
          throw ex;
        }
        finally {
          JdbcUtils.close(rs);
          JdbcUtils.close(pStmt);
          JdbcUtils.close(stmt);

          // An owned session is closed here because a failing constructor leaves the caller no
          // object to close.
          if (gotError && m_closeConnection) {
            HibernateUtils.close(m_session);
          }
        }
      }
    });
  }

  @Override
  protected void finalize() throws Throwable
  {
    try {
      // being closed during finalization means something went wrong, so don't commit
      m_commitConnection = false;
      if (isOpen()) {
        LoggerFactory.getLogger(ClobWriter.class).warn("ClobWriter closed in finalize");
        close();
      }
    }
    catch (IOException ex) {
      // nothing
    }
    finally {
      super.finalize();
    }
  }

  /**
   * Returns whether the stream is open.
   * @return true if the stream is open, false if {@link #close} has been called.
   */
  public boolean isOpen()
  {
    return (m_writer != null);
  }

  /**
   * Commits the connection if necessary and closes it.
   */
  @Override
  public void close() throws IOException
  {
    // A second close() does nothing.
    if (m_writer == null) {
      return;
    }

    boolean written = false;
    try {
      m_writer.flush();

      m_writer.close();

      // Fallback path: the buffer goes in as a character stream with its exact length. For example,
      // 10 characters written give a stream length of 10.
      if (m_writer instanceof CharArrayWriter) {
        m_session.doWork(new Work()
        {
          public void execute(Connection conn) throws SQLException
          {
            char[] cArray = ((CharArrayWriter)m_writer).toCharArray();
            CharArrayReader reader = new CharArrayReader(cArray);
            PreparedStatement pStmt = null;
            try {
              pStmt = conn.prepareStatement("update " + m_tableName + " set " + m_clobColumnName + " = ? where " + m_idColumnName + " = ?");
              pStmt.setCharacterStream(1, reader, cArray.length);
              pStmt.setObject(2, m_id);
              pStmt.executeUpdate();
            }
            finally {
              JdbcUtils.close(pStmt);
            }
          }
        });
      }
      written = true;
    }
    finally {
      m_writer = null;
      m_clob = null;

      // The commit comes after the buffered UPDATE, so the clob content is committed together with
      // any earlier insert or update.
      if (m_session != null) {
        if (written && m_commitConnection) {
          HibernateUtils.commit(m_session);
        }

        if (m_closeConnection) {
          HibernateUtils.close(m_session);
        }

        m_session = null;
      }
    }
  }

  @Override
  public void flush() throws IOException
  {
    if (m_writer == null) {
      throw new IOException("Stream closed");
    }
    m_writer.flush();
  }

  /**
   * Truncates the clob to length. Resets the writer.
   * @throws IOException if the stream has been closed
   * @throws SQLException if the underlying database does not support truncating at a position other that zero
   */
  public void truncate(long len) throws IOException, SQLException
  {
    if (m_clob == null) {
      throw new IOException("Stream closed");
    }

    m_writer.close();

    m_clob.truncate(len);
    // The new writer starts just after the content the truncate kept, so writes continue from there.
    m_writer = m_clob.setCharacterStream(len + 1);
  }

  //
  // writing methods
  //

  @Override
  public void write(int c) throws IOException
  {
    if (m_writer == null) {
      throw new IOException("Stream closed");
    }
    m_writer.write(c);
  }

  @Override
  public void write(char[] cbuf) throws IOException
  {
    if (m_writer == null) {
      throw new IOException("Stream closed");
    }
    m_writer.write(cbuf);
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException
  {
    if (m_writer == null) {
      throw new IOException("Stream closed");
    }
    m_writer.write(cbuf, off, len);
  }

  @Override
  public void write(String str) throws IOException
  {
    if (m_writer == null) {
      throw new IOException("Stream closed");
    }
    m_writer.write(str);
  }

  @Override
  public void write(String str, int off, int len) throws IOException
  {
    if (m_writer == null) {
      throw new IOException("Stream closed");
    }
    // Writes characters off to off + len - 1. For example, off=2 and len=3 writes the characters
    // at indexes 2, 3 and 4.
    write(str.subSequence(off, off + len).toString());
  }
}
