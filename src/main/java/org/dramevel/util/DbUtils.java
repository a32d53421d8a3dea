package org.dramevel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.dramevel.exception.PgkbException;
import org.dramevel.hibernate.DbMetadataWork;
import org.dramevel.hibernate.HibernateUtils;
import org.dramevel.hibernate.LobLengthWork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Database interaction utilities.</p>
 */
public class DbUtils {
  public static final String SEQ_ACCESSION = "accession_seq";
  public static final String SEQ_BASIC = "id_seq";
  public static final String SEQ_SUBMISSION = "submission_seq";
  
  private static final Logger sf_logger = LoggerFactory.getLogger(DbUtils.class);

  private DbUtils() {
    // do nothing
  }

  public static long getNextSequenceValue(Connection conn, String seq) throws SQLException {
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    try {
      // The sequence name is placed directly into the SQL text, so only fixed names such as the
      // SEQ_ constants belong here.
      pStmt = conn.prepareStatement("select " + seq + ".nextval from dual",
          ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
      rs = pStmt.executeQuery();
      if (rs.next()) {
        return rs.getLong(1);
      }
    } finally {
      close(pStmt, rs);
    }
    // Reached only when the query returns no row, after the statement and result set have been
    // closed.
    throw new IllegalStateException("No id returned.");
  }

  /**
   * Needs a scrollable result set. Returns 0 for an empty one and leaves the cursor before the
   * first row.
   */
  public static int countNumberOfRows(ResultSet rs) throws SQLException {
    rs.last();
    int count = rs.getRow();
    rs.beforeFirst();
    return count;
  }

  /**
   * Null is ignored, and close failures are logged, not thrown, so a caller's finally block can
   * always call this.
   */
  public static void close(ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException ex) {
        sf_logger.error("Error closing result set", ex);
      }
    }
  }

  public static void close(Statement stmt) {
    if (stmt != null) {
      try {
        stmt.close();
      } catch (SQLException ex) {
        sf_logger.error("Error closing statement", ex);
      }
    }
  }

  public static void close(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException ex) {
        sf_logger.error("Error closing connection", ex);
      }
    }
  }

  public static void close(Connection conn, Statement stmt) {
    close(conn);
    close(stmt);
  }

  public static void close(Statement stmt, ResultSet rs) {
    close(rs);
    close(stmt);
  }

  /**
   * Closes in dependency order: result set, then statement, then connection.
   */
  public static void close(Connection conn, Statement stmt, ResultSet rs) {
    close(rs);
    close(stmt);
    close(conn);
  }

  /**
   * Evaluates whether we are connected to DrameVel <em>live</em> data.
   *
   * @param session the Hibernate session
   * @return <code>true</code> if this is the live DB, <code>false</code> if not
   */
  public static boolean isLiveSchema(Session session) {
    DbMetadataWork work = new DbMetadataWork();
    session.doWork(work);
    return DbMetadataWork.isLiveSchema(work.getDbUserId());
  }

  /**
   * Evaluates whether we are connected to DrameVel <em>preview</em> data.
   *
   * @param session the Hibernate session
   * @return <code>true</code> if this is the preview DB, <code>false</code> if not
   */
  public static boolean isPreviewSchema(Session session) {
    DbMetadataWork work = new DbMetadataWork();
    session.doWork(work);
    return DbMetadataWork.isPreviewSchema(work.getDbUserId());
  }

  /**
   * Evaluates whether we are connected to DrameVel <em>production</em> data (preview or live)
   *
   * @param session the Hibernate session
   * @return <code>true</code> if this is the preview or live, <code>false</code> if not (e.g. local/dev)
   */
  public static boolean isProductionDb(Session session) {
    DbMetadataWork work = new DbMetadataWork();
    session.doWork(work);
    return DbMetadataWork.isProductionDb(work.getDbUrl());
  }

  public static String getDbInfoString(Session session) {
    DbMetadataWork work = new DbMetadataWork();
    session.doWork(work);
    return work.getDbUserId() + "@" + work.getDbUrl();
  }

  /**
   * Test if the given exception is reporting a query timeout.  There doesn't seem to be a better way at the moment.
   *
   * @param ex a SQL exception
   * @return <code>true</code> if the exception was a query timeout
   */
  public static boolean isQueryTimeoutException(SQLException ex) {
    // The timeout is recognised only by this Oracle error code in the message text.
    return ex.getMessage().contains("ORA-01013");
  }

  /**
   * Gets the length of the a LOB field.
   *
   * @param isBinary true for a blob, false for a clob
   * @param id the ID of the containing table row
   * @param tableName the containing table name
   * @param idColumnName the containing table ID column name
   * @param lobColumnName the lob column name
   * @return the length, or 0 if there is no contained LOB
   * @throws PgkbException if there's a problem looking up the LOB length
   */
  public static long getLobLength(boolean isBinary, Object id, String tableName,
      String idColumnName, String lobColumnName) throws PgkbException {
    Session session = null;
    try {
      // Opens and closes its own session. Any failure, including from the lookup, is wrapped in
      // PgkbException.
      session = HibernateUtils.getSession();
      return getLobLength(session, isBinary, id, tableName, idColumnName, lobColumnName);
    } catch (Exception ex) {
      throw new PgkbException("Error loading LOB", ex);
    } finally {
      HibernateUtils.close(session);
    }
  }

  /**
   * Gets the length of the a LOB field.
   *
   * @param session the hibernate session
   * @param isBinary true for a blob, false for a clob
   * @param id the ID of the containing table row
   * @param tableName the containing table name
   * @param idColumnName the containing table ID column name
   * @param lobColumnName the lob column name
   * @return the length, or 0 if there is no contained LOB
   * @throws PgkbException if there's a problem looking up the LOB length
   */
  public static long getLobLength(Session session, boolean isBinary, Object id, String tableName,
      String idColumnName, String lobColumnName) throws PgkbException {
    LobLengthWork llWork = new LobLengthWork(tableName, idColumnName, lobColumnName, id, isBinary);
    session.doWork(llWork);
    return llWork.getLength();
  }

  /**
   * Checks whether the database is available, using a timestamp file to limit how often an outage is flagged
   * for notification.
   *
   * @param callingClass the class whose name is used for the timestamp file
   * @return [0] whether the database is available, [1] whether an outage should be reported
   */
  public static Boolean[] isAvailable(Class callingClass) {
    // Index 0 is whether the database is available, and index 1 is whether the outage should be
    // reported. Both start as available and not reported.
    Boolean[] result = new Boolean[2];
    result[0] = true;
    result[1] = false;

    Session session = null;
    try {
      // The session is opened only to test connectivity and is closed in the finally block.
      session = HibernateUtils.getSession();
    } catch (HibernateException ex) {
      Throwable cause = ex.getCause();
      // Unwraps nested Hibernate exceptions to reach the underlying SQL cause.
      while (cause instanceof HibernateException) {
        cause = cause.getCause();
      }

      if (cause instanceof SQLException) {
        String msg = cause.getMessage();
        // Only these two connection failures mark the database unavailable. Any other error leaves
        // it marked available.
        if (msg.contains("The Network Adapter could not establish the connection") ||
            msg.contains("TNS:listener does not currently know of SID given in connect descriptor")) {
          result[0] = false;
          result[1] = true;

          // only flag the outage for reporting if the last check was over 1 hour ago,
          // then update the latest file time/date
          File tmpFile = new File(System.getProperty("java.io.tmpdir"), callingClass.getSimpleName() + "-db.txt");
          try {
            BufferedReader reader = null;
            PrintWriter writer = null;
            try {
              if (tmpFile.exists()) {
                reader = new BufferedReader(new FileReader(tmpFile));
                String line = StringUtils.trimToNull(reader.readLine());
                if (line != null) {
                  String[] data = line.split(" - ");

                  long timeDiff = System.currentTimeMillis() - Long.parseLong(data[0]);
                  // A previous outage less than 3,600,000 ms (one hour) ago suppresses the report.
                  if (timeDiff < 60 * 60 * 1000) {
                    result[1] = false;
                  }
                }
              }

              // write the timestamp to the file
              writer = new PrintWriter(new FileWriter(tmpFile));
              Date date = new Date();
              writer.print(date.getTime());
              writer.print(" - ");
              writer.println(date.toString());
            } finally {
              IOUtils.closeQuietly(reader);
              IOUtils.closeQuietly(writer);
            }
          } catch (Exception ex2) {
            // File errors are only logged and leave the availability result as already set.
            sf_logger.error("Error getting/setting timstampe of last availability check", ex2);
          }
        }
      }
    } finally {
      HibernateUtils.close(session);
    }
    return result;
  }
}
