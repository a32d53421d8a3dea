package org.dramevel.db;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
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
import org.dramevel.util.ReinitializableReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows a CLOB to be used like a regular Java Reader.
 */
public class ClobReader extends ReinitializableReader
{
  /**
   * Only the id is bound as a parameter; table and column names go into the SQL text as given, so
   * they must be valid SQL identifiers.
   */
  private static final Logger sf_logger = LoggerFactory.getLogger(ClobReader.class);
  private Serializable         m_id;
  private String m_tableName;
  private String m_idColumnName;
  private String m_clobColumnName;
  private Session m_session;
  private boolean  m_closeConnection;

  // variables to play with
  private Clob     m_clob;
  private Reader m_reader;

  /**
   * Opens its own Hibernate session. close() closes it, and initialize() closes it if fetching the
   * clob fails, so the caller never has to.
   */
  public ClobReader(Serializable id, String tableName, String idColumnName, String clobColumnName) throws SQLException
  {
    m_session = HibernateUtils.getSession();
    m_closeConnection = true;
    
    m_id = id;
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_clobColumnName = clobColumnName;
    
    initialize();
  }

  /**
   * The caller's session must already be connected. This reader never closes it, whether on
   * close() or on failure.
   */
  public ClobReader(Session session, Serializable id, String tableName, String idColumnName, String clobColumnName) throws SQLException
  {
    if (!session.isConnected()) {
      throw new IllegalArgumentException("Connection is closed");
    }

    m_session = session;
    m_closeConnection = false;
    
    m_id = id;
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_clobColumnName = clobColumnName;
    
    initialize();
  }
   
  /**
   * Drops the current reader and fetches the clob again from its start, on the same session. This
   * is only allowed while the reader is open, because close() may already have released the
   * session.
   */
  @Override
  public void reinitialize() throws IOException
  {
    if (!isOpen()) {
      throw new IOException("Cannot reinitialize a closed ClobReader");
    }

    m_reader.close();
    m_reader = null;
    m_clob = null;
    
    try {
      initialize();
    }
    catch (SQLException ex) {
      // Fits the SQL failure to the Reader contract. The copied stack trace points at the database
      // call rather than at this method.
      IOException ioe = new IOException("Error reinitializing: " + ex.getMessage());
      ioe.setStackTrace(ex.getStackTrace());
      throw ioe;
    }
  }
  
  /**
   * Uses autocreate, so a missing id inserts and commits a row with an empty clob, and reading
   * then starts on an empty stream. A row whose clob column is null is reported as an error.
   */
  private void initialize() throws SQLException
  {
    m_session.doWork(new Work()
    {
      public void execute(Connection conn) throws SQLException
      {
        PreparedStatement pStmt = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean gotError = false;
        try {
          m_clob = getClob(m_session, conn, m_id, m_tableName, m_idColumnName, m_clobColumnName, true);
          if (m_clob == null) {
            throw new SQLException("Could not find Clob for " + m_id + " in " + m_tableName + "." + m_clobColumnName);
          }
          m_reader = m_clob.getCharacterStream();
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
  
  /**
   * Helper method returns a newly created clob, fetches the existing clob, or returns null if the id doesn't exist in the table.
   * @param session session to commit with, or null to commit the connection directly
   * @param conn should not be null
   * @param id primary key id from the table
   * @param tableName table containing the clob field
   * @param idColumnName column containing the id
   * @param clobColumnName column containing the clob
   * @param autocreate if true, will create new rows if not found
   * @return the clob
   * @throws SQLException if an error occurs
   */
  public @Nullable static Clob getClob(@Nullable Session session, @NonNull Connection conn, Serializable id, @NonNull String tableName, @NonNull String idColumnName, @NonNull String clobColumnName, boolean autocreate) throws SQLException
  {
    PreparedStatement pStmt = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {
      DatabaseMetaData metadata = conn.getMetaData();
      pStmt = conn.prepareStatement("SELECT " + clobColumnName + " FROM " + tableName + " WHERE " + idColumnName +  "= ?");
      pStmt.setObject(1, id);
      rs = pStmt.executeQuery();
      Clob clob = null;
      
      // if there's an existing clob for this accession, retrieve it.
      if (rs.next()) {
        clob = rs.getClob(clobColumnName);
      }
      // otherwise, create a new empty clob to place the content in
      else if (autocreate) {
  
        // The first result set is closed before the insert so the same prepared select can run
        // again afterwards.
        JdbcUtils.close(rs);
  
        StringBuilder insertSqlBuf = new StringBuilder().
          append("INSERT INTO ").append(tableName).append(" (").append(idColumnName).append(", ").append(clobColumnName).append(") VALUES (?, ");
        // Oracle gets an initialized empty LOB via empty_clob(); other databases get an empty
        // string literal.
        if (metadata.getDatabaseProductName().equalsIgnoreCase("oracle")) {
          insertSqlBuf.append("empty_clob())");
        }
        else {
          insertSqlBuf.append("'')");
        }
  
        PreparedStatement insertStmt = conn.prepareStatement(insertSqlBuf.toString());
        // Kept in stmt so the finally block closes the insert statement.
        stmt = insertStmt;
        insertStmt.setObject(1, id);
        insertStmt.execute();
        // The insert is committed before the re-select, so the new row stays even if the caller
        // later rolls back.
        if (session != null) {
          HibernateUtils.commit(session);
        }
        else {
          conn.commit();
        }
  
        // Fetches the freshly inserted clob. If the row is still not found, null is returned.
        rs = pStmt.executeQuery();
        if (rs.next()) {
          clob = rs.getClob(clobColumnName);
        }
      }
      
      return clob;
    }
    finally {
      JdbcUtils.close(rs);
      JdbcUtils.close(pStmt);
      JdbcUtils.close(stmt);
    }
  }
  
  @Override
  public void close() throws IOException
  {
    // A second close() does nothing.
    if (m_reader == null) {
      return;
    }    
    
    m_reader.close();
    m_reader = null;
    m_clob = null;

    // Only a session this reader opened itself is closed.
    if (m_closeConnection) {
      HibernateUtils.close(m_session);
      m_session = null;
    }
  }

  @Override
  protected void finalize() throws Throwable
  {
    try {
      if (isOpen()) {
        // Fallback for readers that were never closed; the warning points at the code that leaked
        // it.
        sf_logger.warn("ClobReader closed in finalize");
        close();
      }
    }
    catch (IOException ex) {
      sf_logger.error("Error closing in finalize", ex);
    }
    finally {
      super.finalize();
    }
  }

  /**
   * Returns whether the stream is open.
   * @return true if the stream is open, false if {@link #close()} has been called.
   */
  public boolean isOpen()
  {
    return (m_reader != null);
  }
  
  /**
   * Returns the length of the stream, in characters.
   * @return the length of the stream
   * @throws IOException if the stream has already been closed
   * @throws SQLException if an error occurs reading the stream metadata
   */
  public long getLength() throws IOException, SQLException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }
    // The full clob length in characters, independent of how much has been read.
    return m_clob.length();
  }
  
  //
  // pass through methods to the reader
  //

  @Override
  public void mark(int readAheadLimit) throws IOException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }
    m_reader.mark(readAheadLimit);
  }

  @Override
  public boolean markSupported()
  {
    // Reports false instead of throwing once closed.
    return (m_reader == null) ? false : m_reader.markSupported();
  }

  @Override
  public int read() throws IOException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }
    try {
      return m_reader.read();
    }
    catch (Exception ex) {
      // Driver failures, including runtime exceptions, become IOExceptions naming the table, id
      // column and id.
      throw new IOException("Error reading " + m_tableName + "." + m_idColumnName + ":" + m_id, ex);
    }
  }

  @Override
  public int read(char[] cbuf) throws IOException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }    
    try {
      return m_reader.read(cbuf);
    }
    catch (Exception ex) {
      throw new IOException("Error reading " + m_tableName + "." + m_idColumnName + ":" + m_id, ex);
    }
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }    
    try {
      return m_reader.read(cbuf, off, len);
    }
    catch (Exception ex) {
      throw new IOException("Error reading " + m_tableName + "." + m_idColumnName + ":" + m_id, ex);
    }
  }

  @Override
  public boolean ready() throws IOException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }    
    return m_reader.ready();
  }

  @Override
  public void reset() throws IOException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }    
    m_reader.reset();
  }

  @Override
  public long skip(long n) throws IOException
  {
    if (m_reader == null) {
      throw new IOException("Stream closed");
    }    
    return m_reader.skip(n);
  }  
}
