package org.dramevel.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.jdbc.Work;
import org.dramevel.util.JdbcUtils;

/**
 * This {@link org.hibernate.jdbc.Work} implementation is for use with update statements
 * which do not return anything.
 *
 */
public class SqlWork implements Work {
  private String m_sql;
  private int m_result;

  /**
   * With this constructor, setSql must be called before execute, or execute does nothing.
   */
  public SqlWork() {}

  public SqlWork(String sql) {
    m_sql = sql;
  }

  public void setSql(String sql) {
    m_sql = sql;
  }


  /**
   * @return the output of {@link java.sql.Statement#executeUpdate(String)}
   */
  public int getResult() {
    return m_result;
  }


  @Override
  public void execute(Connection connection) throws SQLException {
    // Reset first, so getResult returns -1 when no SQL is set rather than a count left from an
    // earlier run.
    m_result = -1;
    if (m_sql != null) {
      Statement stmt = null;
      try {
        stmt = connection.createStatement();
        // JDBC gives the affected row count, or 0 for statements that return nothing.
        m_result = stmt.executeUpdate(m_sql);
      } finally {
        JdbcUtils.close(stmt);
      }
    }
  }
}
