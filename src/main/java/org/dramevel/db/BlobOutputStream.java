/*
 * Opens a writable stream onto the binary column of one row, selected by id, and also by index
 * when both an index column and an index are given. If no such row exists, an empty one is
 * inserted first. Initialization runs inside the session's doWork: it locks the row where the
 * database supports FOR UPDATE, truncates an existing value or inserts an empty one, then takes
 * the Blob's stream from position 1. If that fails, writes go to an in-memory buffer, which close
 * stores with an UPDATE. Callers must call close to finish, which then commits and closes
 * according to how the session was supplied.
 */
package org.dramevel.db;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.JdbcUtils;
import org.slf4j.LoggerFactory;

/**
 * An OutputStream that writes to a Blob object.
 * This can also create Blobs if they do not exist previously.
 * <p/>
 * The Connection should be opened before this object is created, and closed when the object is closed or
 * garbage collected.
 * <pre>
 *      Session session = HibernateUtils.getSession();
 *      OutputStream out = new BlobOutputStream(session, id, tableName, idColumnName, blobColumnName);
 *      // do stuff
 *      out.close();
 *      HibernateUtils.commit(session);
 *      HibernateUtils.close(session);
 * </pre>
 */

public class BlobOutputStream extends OutputStream {
  /**
   * Holds either the Blob's own stream or the in-memory fallback buffer; close sets it to null,
   * and close and finalize use that null to tell an already closed stream.
   */
  private OutputStream  m_outputStream;
  private Session       m_session;
  private String        m_tableName;
  private String        m_idColumnName;
  private String        m_blobColumnName;
  private String        m_indexColumnName;
  private Object        m_id;
  /**
   * Decides whether close commits the session: always true for a session this class obtains
   * itself, the commitOnClose argument for a caller's session, and cleared by finalize.
   */
  private boolean       m_commitConnection;
  /**
   * True only when the constructor obtained the session itself; then close, and a failed
   * initialization, close that session, while a caller's session is left open.
   */
  private boolean       m_closeConnection;
  private Integer       m_index;

  public BlobOutputStream(Object id, String tableName, String idColumnName, String blobColumnName) throws SQLException {
    this(id, tableName, idColumnName, blobColumnName, null, null);
  }

  /**
   * Version that supports an optional index column
   * @param index  if null, the blob is written at once, otherwise in pieces.
   */
  public BlobOutputStream(Object id, String tableName, String idColumnName, String blobColumnName, @Nullable String indexColumnName, @Nullable Integer index) throws SQLException {
    m_session = HibernateUtils.getSession();
    m_commitConnection = true;
    m_closeConnection = true;
    initialize(id, tableName, idColumnName, blobColumnName, indexColumnName, index);
  }

  public BlobOutputStream(Session session, Object id, String tableName, String idColumnName, String blobColumnName) throws SQLException {
    // A caller-supplied session is committed on close by default but never closed here.
    this(session, true, id, tableName, idColumnName, blobColumnName);
  }

  public BlobOutputStream(Session session, boolean commitOnClose, Object id, String tableName, String idColumnName, String blobColumnName) throws SQLException {
    this(session, commitOnClose, id, tableName, idColumnName, blobColumnName, null, null);
  }

  /**
   * Version that supports an optional index column
   * @param index  if null, the blob is written at once, otherwise in pieces.
   */
  public BlobOutputStream(Session session, boolean commitOnClose, Object id, String tableName, String idColumnName, String blobColumnName, @Nullable String indexColumnName, @Nullable Integer index) throws SQLException {
    if (!session.isConnected()) {
      throw new IllegalArgumentException("Connection is closed");
    }
    m_session = session;
    m_commitConnection = commitOnClose;
    m_closeConnection = false;
    initialize(id, tableName, idColumnName, blobColumnName, indexColumnName, index);
  }


  /**
   * Initialize the object.
   */
  private void initialize(Object id, String tableName, String idColumnName, String blobColumnName, @Nullable String indexColumnName, @Nullable Integer index)
      throws SQLException {
    m_id = id;
    m_index = index;
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_blobColumnName = blobColumnName;
    // A blank or whitespace-only index column becomes null, so fragment mode needs both a
    // non-blank column name and a non-null index.
    m_indexColumnName = StringUtils.stripToNull(indexColumnName);
    m_session.doWork(new Work() {
      public void execute(Connection conn) throws SQLException {
        boolean isFragmentedBlob = (m_indexColumnName != null) && (m_index != null);
        PreparedStatement pStmt = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean gotError = false;
        try {
          DatabaseMetaData metadata = conn.getMetaData();

          StringBuilder selectSqlBuf = new StringBuilder("SELECT ")
              .append(m_blobColumnName)
              .append(" FROM ")
              .append(m_tableName)
              .append(" WHERE ")
              .append(m_idColumnName)
              .append("=?");
          if (isFragmentedBlob) {
            selectSqlBuf.append(" AND ").append(m_indexColumnName).append("=?");
          }
          // Where supported, the row is locked until the transaction ends, so no other writer can
          // change it while this stream is open.
          if (metadata.supportsSelectForUpdate()) {
            selectSqlBuf.append(" FOR UPDATE");
          }

          // The same prepared statement is run again after an insert to fetch the new row's
          // locator.
          pStmt = conn.prepareStatement(selectSqlBuf.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
          // Numeric ids are bound as long and strings as strings; ids of any other type are not
          // bound by this statement.
          if (m_id instanceof Number) {
            pStmt.setLong(1, ((Number)m_id).longValue());
          } else if (m_id instanceof String) {
            pStmt.setString(1, (String)m_id);
          }
          if (isFragmentedBlob) {
            pStmt.setInt(2, m_index);
          }

          Blob blob = null;
          rs = pStmt.executeQuery();
          if (rs.next()) {
            blob = rs.getBlob(m_blobColumnName);
            // Existing content is cut to zero length, so a shorter new value leaves none of the
            // old bytes behind.
            blob.truncate(0);
          } else {
            JdbcUtils.close(rs);
            StringBuilder insertSqlBuf = new StringBuilder("INSERT INTO ")
                .append(m_tableName)
                .append(" (")
                .append(m_idColumnName)
                .append(", ").append(m_blobColumnName);
            if (isFragmentedBlob) {
              insertSqlBuf.append(", ").append(m_indexColumnName);
            }

            insertSqlBuf
                .append(") VALUES (?, ");
            // Oracle gets empty_blob() as the initial value; other databases get an empty string
            // literal.
            if (metadata.getDatabaseProductName().equalsIgnoreCase("oracle")) {
              insertSqlBuf.append("empty_blob()");
            } else {
              insertSqlBuf.append("''");
            }

            // The index is written into the SQL text as a literal, and only the id is a bind
            // parameter; the column order is id, blob, index.
            if (isFragmentedBlob) {
              insertSqlBuf.append(", ").append(m_index);
            }

            insertSqlBuf.append(")");

            stmt = conn.prepareStatement(insertSqlBuf.toString());
            // Here the id is always bound as a string, whatever its type.
            stmt.setString(1, String.valueOf(m_id));
            stmt.execute();
            stmt.close();

            // If the re-select still finds no row, blob stays null and the check below raises
            // SQLException.
            rs = pStmt.executeQuery();

            if (rs.next()) {
              blob = rs.getBlob(m_blobColumnName);
            }
          }

          if (blob == null) {
            throw new SQLException("Could not find Blob for " + m_id + " in " + m_tableName + "." + m_blobColumnName);
          }

          // When the driver cannot provide a stream, bytes are collected in memory and reach the
          // database only when close runs.
          try {
            m_outputStream = blob.setBinaryStream(1);
          } catch (Exception ex) {
            LoggerFactory.getLogger(BlobOutputStream.class).warn("Blob.setBinaryStream failed (" + ex.getMessage() + "), switching to backup plan");
            m_outputStream = new ByteArrayOutputStream();
          }
        } catch (Exception ex) {
          // Marks the failure so the finally block closes a session this object owns; the
          // exception still propagates to the constructor's caller.
          gotError = true;
          throw ex;
        } finally {
          JdbcUtils.close(rs);
          JdbcUtils.close(pStmt);
          JdbcUtils.close(stmt);
          if (gotError && m_closeConnection) {
            HibernateUtils.close(m_session);
          }
        }
      }
    });
  }



  /**
   * Ensures that the connection is closed.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      // Cleared first so that a stream abandoned without close is never committed, though an owned
      // session is still closed.
      m_commitConnection = false;
      if (m_outputStream != null) {
        LoggerFactory.getLogger(BlobOutputStream.class).warn("BlobOutputStream closed in finalize");
        close();
      }
    } finally {
      super.finalize();
    }
  }

  @Override
  public void close() throws IOException {
    // Repeated calls to close do nothing once the stream has been closed.
    if (m_outputStream == null) {
      return;
    }
    boolean written = false;
    try {
      // Flushing and closing come before the buffer is read, so every written byte is included in
      // the fallback UPDATE.
      m_outputStream.flush();
      m_outputStream.close();

      // Fallback path: the whole buffered content is written as one parameter, in an UPDATE keyed by
      // id, and also by index for a fragmented blob.
      if (m_outputStream instanceof ByteArrayOutputStream) {
        // fall back if the Blob stream didn't work
        m_session.doWork(new Work() {
          public void execute(Connection conn) throws SQLException {
            boolean isFragmentedBlob = (m_indexColumnName != null) && (m_index != null);
            // The whole buffer is copied out, and its length is passed along so the driver reads
            // exactly that many bytes.
            byte[] bArray = ((ByteArrayOutputStream)m_outputStream).toByteArray();
            ByteArrayInputStream inStream = new ByteArrayInputStream(bArray);
            PreparedStatement pStmt = null;
            try {
              pStmt = conn.prepareStatement("update " + m_tableName + " set " + m_blobColumnName + " = ? where " + m_idColumnName + " = ?"
                  + (isFragmentedBlob ? " and " + m_indexColumnName + " = ?" : ""));
              pStmt.setBinaryStream(1, inStream, bArray.length);

              if (m_id instanceof Number) {
                pStmt.setLong(2, ((Number)m_id).longValue());
              } else if (m_id instanceof String){
                pStmt.setString(2, (String)m_id);
              }
              if (isFragmentedBlob) {
                pStmt.setInt(3, m_index);
              }

              pStmt.executeUpdate();
            } finally {
              JdbcUtils.close(pStmt);
            }
          }
        });
      }
      written = true;
    } finally {
      // On failure an owned session is closed without commit.
      if (!written && m_closeConnection && m_session != null) {
        m_outputStream = null;
        HibernateUtils.close(m_session);
        m_session = null;
      }
    }

    // On success, the commit happens before the close on the same session, and the session
    // reference is then dropped, so a second close returns early.
    m_outputStream = null;
    if (m_session != null) {
      if (m_commitConnection) {
        HibernateUtils.commit(m_session);
      }
      if (m_closeConnection) {
        HibernateUtils.close(m_session);
      }
      m_session = null;
    }
  }

  @Override
  public void flush() throws IOException {
    // After close, m_outputStream is null, so flush and the write methods throw
    // NullPointerException.
    m_outputStream.flush();
  }

  @Override
  public void write(int b) throws IOException {
    m_outputStream.write(b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    m_outputStream.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    m_outputStream.write(b, off, len);
  }
}
