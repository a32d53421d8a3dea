/*
 * Looks up one row by id and measures its LOB column when Hibernate runs this work, storing the
 * length for getLength. The caller fixes table, columns, id and binary flag in the constructor and
 * reads getLength after execute.
 */
package org.dramevel.hibernate;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.jdbc.Work;
import org.dramevel.util.JdbcUtils;

/**
 * Reads a LOB column from the database and gets the length of it (in characters, or bytes if binary).
 *
 */
public class LobLengthWork implements Work {
  private String m_tableName;
  private String m_idColumnName;
  private String m_lobColumnName;
  private Object m_id;
  private boolean m_isBinary;
  /**
   * -1 means execute has not run; 0 means no row matched or the LOB is null.
   */
  private long m_length = -1;


  public LobLengthWork(String tableName, String idColumnName, String lobColumnName, Object id, boolean isBinary) {
    m_tableName = tableName;
    m_idColumnName = idColumnName;
    m_lobColumnName = lobColumnName;
    m_id = id;
    m_isBinary = isBinary;
  }

  public long getLength() {
    return m_length;
  }


  @Override
  public void execute(Connection conn) throws SQLException {
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      // Table and column names are concatenated into the SQL; only the id goes through the
      // placeholder.
      pStmt = conn.prepareStatement("SELECT " + m_lobColumnName +
                                    " FROM " + m_tableName +
                                    " WHERE " + m_idColumnName + "=?");
      // Numbers bind as long, e.g. Integer 42 becomes 42L; any other id must be a String or the
      // cast throws ClassCastException.
      if (m_id instanceof Number) {
        pStmt.setLong(1, ((Number) m_id).longValue());
      } else {
        pStmt.setString(1, (String)m_id);
      }
      rs = pStmt.executeQuery();
      if (rs.next()) {
        if (m_isBinary) {
          Blob blob = rs.getBlob(m_lobColumnName);
          m_length = (blob == null) ? 0 : blob.length();
        } else {
          Clob clob = rs.getClob(m_lobColumnName);
          m_length = (clob == null) ? 0 : clob.length();
        }
      } else {
        m_length = 0;
      }

    } finally {
      // Closed in finally so the result set and statement are released even when the query or LOB
      // read fails.
      JdbcUtils.close(rs);
      JdbcUtils.close(pStmt);
    }
  }
}
