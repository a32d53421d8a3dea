package org.dramevel.db;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.util.DbUtils;
import org.dramevel.util.JdbcUtils;
import org.slf4j.LoggerFactory;

/**
 * An InputStream that reads from a Blob object.
 * This can also create Blobs if they do not exist previously.
 * <p/>
 * The Connection should be opened before this object is created, and closed when the object is closed or
 * garbage collected.
 * <pre>
 *      Session session = HibernateUtils.getSession();
 *      InputStream in = new BlobInputStream(session, id, tableName, idColumnName, blobColumnName);
 *      // do stuff
 *      in.close();
 *      HibernateUtils.close(session);
 * </pre>
 */

public class BlobInputStream extends InputStream {
  /**
   * Non-null only while the stream is open. close() and finalize() treat null as "already closed",
   * and every delegating method dereferences it.
   */
  private InputStream   m_inputStream;
  private Session       m_session;
  private String        m_tableName;
  private String        m_idColumnName;
  private String        m_blobColumnName;
  private String        m_indexColumnName;
  private Serializable  m_id;
  /**
   * True only when this object opened the session itself, so it closes only sessions it owns.
   */
  private boolean       m_closeConnection;
  private Integer       m_index;

  /**
   * Reads from the entire value of the Blob.
   */
  public BlobInputStream(Serializable id, String tableName, String idColumnName, String blobColumnName) throws SQLException {
    this(id, tableName, idColumnName, blobColumnName, null, null);
  }


  /**
   * Version of the constructor that has an optional index column
   * @param index  if null then the blob is not broken up.
   */
  public BlobInputStream(Serializable id, String tableName, String idColumnName, String blobColumnName, @Nullable String indexColumnName, @Nullable Integer index) throws SQLException {
    // This session belongs to the stream. It is closed by close(), or inside initialize if setup
    // fails.
    m_session = HibernateUtils.getSession();
    m_closeConnection = true;
    initialize(id, tableName, idColumnName, blobColumnName, indexColumnName, index);
  }

  /**
   * Reads from the entire value of the Blob.
   */
  public BlobInputStream(Session session, Serializable id, String tableName, String idColumnName, String blobColumnName) throws SQLException {
    this(session, id, tableName, idColumnName, blobColumnName, null, null);
  }


  /**
   * Version of the constructor that has an optional index column
   * @param index  if null then the blob is not broken up.
   */
  public BlobInputStream(Session session, Serializable id, String tableName, String idColumnName, String blobColumnName, @Nullable String indexColumnName, @Nullable Integer index) throws SQLException {
    // A disconnected caller session is rejected before any field is set, so nothing needs cleaning
    // up.
    if (!session.isConnected()) {
      throw new IllegalArgumentException("Connection is closed");
    }
    m_session = session;
    m_closeConnection = false;
    initialize(id, tableName, idColumnName, blobColumnName, indexColumnName, index);
  }


  /**
   * Shared initializer.
   */
  private void initialize(Serializable id, @NonNull String tableName, @NonNull String idColumnName, @NonNull String blobColumnName, @Nullable String indexColumnName, @Nullable Integer index)
      throws SQLException {
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_blobColumnName = blobColumnName;
    m_indexColumnName = indexColumnName;
    m_id = id;
    m_index = index;
    // The Blob comes from the session's own JDBC connection, so the stream is readable only while
    // that session stays open.
    m_session.doWork(new Work() {
      public void execute(Connection conn) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        boolean gotError = false;
        try {
          // autocreate is true here, so a missing row is inserted with an empty value and then
          // read back.
          Blob blob = getBlob(m_session, conn, m_id, m_tableName, m_idColumnName, m_blobColumnName, m_indexColumnName, m_index, true);
          if (blob == null) {
            throw new SQLException("Could not find Blob for " + m_id + " in " + m_tableName + "." + m_blobColumnName);
          }
          m_inputStream = blob.getBinaryStream();
        } catch (Exception ex) {
          gotError = true;
          throw ex;
        } finally {
          JdbcUtils.close(rs);
          JdbcUtils.close(stmt);
          // On failure the constructor throws and no caller can reach close(), so a session this
          // object opened is closed here. A caller's session is left open.
          if (gotError && m_closeConnection) {
            HibernateUtils.close(m_session);
          }
        }
      }
    });
  }

  /**
   * Returns the Blob, and creates it if it does not exist and autocreate is set.
   */
  public static Blob getBlob(@Nullable Session session, @NonNull Connection conn, @NonNull Serializable id, @NonNull String tableName, @NonNull String idColumnName, @NonNull String blobColumnName, @Nullable String indexColumnName, @Nullable Integer index, boolean autocreate)
      throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      DatabaseMetaData metadata = conn.getMetaData();

      StringBuilder selectSqlBuf = new StringBuilder("SELECT ").append(blobColumnName).append(" FROM ").append(tableName).append(" WHERE ").append(idColumnName).append("=?");
      // The index filter is added only when both the column name and the index are given. If
      // either is missing, the row is selected by id alone.
      if (StringUtils.isNotEmpty(indexColumnName) && index != null) {
        selectSqlBuf.append(" AND ").append(indexColumnName).append("=").append(index);
      }
      stmt = conn.prepareStatement(selectSqlBuf.toString());
      setId(stmt, id);
      rs = stmt.executeQuery();
      Blob blob = null;
      // Only the first matching row is used.
      if (rs.next()) {
        blob = rs.getBlob(blobColumnName);
      } else if (autocreate){
        JdbcUtils.close(rs);
        boolean withIndex = StringUtils.isNotEmpty(indexColumnName) && index != null;
        StringBuilder insertSqlBuf = new StringBuilder("INSERT INTO ").append(tableName).append(" (").append(idColumnName).append(", ");
        if (withIndex) {
          insertSqlBuf.append(indexColumnName).append(", ");
        }
        insertSqlBuf.append(blobColumnName).append(") VALUES (?, ");
        if (withIndex) {
          insertSqlBuf.append("?, ");
        }
        // Oracle gets empty_blob() so the new row holds an empty LOB. Other databases get an empty
        // string literal.
        if (metadata.getDatabaseProductName().equalsIgnoreCase("oracle")) {
          insertSqlBuf.append("empty_blob())");
        } else {
          insertSqlBuf.append("'')");
        }
        PreparedStatement insertStmt = conn.prepareStatement(insertSqlBuf.toString());
        try {
          setId(insertStmt, id);
          if (withIndex) {
            insertStmt.setInt(2, index);
          }
          insertStmt.execute();
        } finally {
          JdbcUtils.close(insertStmt);
        }
        // The insert is committed before the re-query. With a session the commit goes through
        // Hibernate, otherwise straight through the connection.
        if (session != null) {
          HibernateUtils.commit(session);
        } else {
          conn.commit();
        }
        // Re-runs the original select. If the new row still does not match, blob stays null and
        // callers must handle that.
        rs = stmt.executeQuery();
        if (rs.next()) {
          blob = rs.getBlob(blobColumnName);
        }
      }
      return blob;
    } finally {
      DbUtils.close(stmt, rs);
    }
  }

  /**
   * Binds the id as the first parameter: numbers as they are, anything else as a string.
   */
  private static void setId(PreparedStatement stmt, Serializable id) throws SQLException {
    // setObject keeps the number's own type. Anything else is bound as its String.valueOf text.
    if (id instanceof Number) {
      stmt.setObject(1, id);
    } else {
      stmt.setString(1, String.valueOf(id));
    }
  }

  /**
   * Ensures that the connection is closed.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      // if this is still open by the time we have finalized then something is wrong
      if (m_inputStream != null) {
        LoggerFactory.getLogger(BlobInputStream.class).warn("BlobInputStream closed in finalize");
        close();
      }
    } finally {
      super.finalize();
    }
  }

  /**
   * Close the reader.
   */
  @Override
  public void close() throws IOException {
    // Returning early makes repeated close() calls harmless.
    if (m_inputStream == null) {
      return;
    }
    m_inputStream.close();
    // Marked closed before the session is released, so a later close() or finalize() does nothing.
    m_inputStream = null;
    if (m_closeConnection) {
      HibernateUtils.close(m_session);
      m_session = null;
    }
  }

  /**
   * Each delegate throws NullPointerException once close() has cleared m_inputStream.
   */
  @Override
  public int available() throws IOException {
    return m_inputStream.available();
  }

  @Override
  public void mark(int readlimit) {
    m_inputStream.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return m_inputStream.markSupported();
  }

  @Override
  public int read() throws IOException {
    return m_inputStream.read();
  }

  @Override
  public int read(byte[] b) throws IOException {
    return m_inputStream.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return m_inputStream.read(b, off, len);
  }

  @Override
  public void reset() throws IOException {
    m_inputStream.reset();
  }

  @Override
  public long skip(long n) throws IOException {
    return m_inputStream.skip(n);
  }
}
