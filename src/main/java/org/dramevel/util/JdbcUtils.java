package org.dramevel.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC helpers.
 */
public class JdbcUtils {
  private static final Logger sf_logger = LoggerFactory.getLogger(JdbcUtils.class);

  private JdbcUtils() {
  }

  /**
   * Closes a statement, ignoring null and logging (not throwing) any error.
   */
  public static void close(Statement stmt) {
    if (stmt == null) {
      return;
    }
    try {
      stmt.close();
    } catch (SQLException ex) {
      sf_logger.warn("Cannot close statement", ex);
    }
  }

  /**
   * Closes a result set, ignoring null and logging (not throwing) any error.
   */
  public static void close(ResultSet rs) {
    if (rs == null) {
      return;
    }
    try {
      rs.close();
    } catch (SQLException ex) {
      sf_logger.warn("Cannot close result set", ex);
    }
  }
}
