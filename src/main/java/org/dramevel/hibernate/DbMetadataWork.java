/*
 * Reads the database product name, version, user name and URL from a JDBC connection's metadata
 * when Hibernate runs this work, and keeps them for the getters and tests. The instance tests only
 * answer meaningfully after execute has run; before that every field is null, so each returns
 * false. The static tests work on raw values too.
 */
package org.dramevel.hibernate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.Work;
import org.dramevel.util.PropertiesEvaluator;

/**
 * This {@link org.hibernate.jdbc.Work} implementation simply retrieves
 * the database name, version, user id and URL.
 *
 */
public class DbMetadataWork implements Work {
  private static PropertiesEvaluator s_properties = new PropertiesEvaluator(ResourceBundle.getBundle("DrameVel"));
  /**
   * Substring from the DrameVel bundle that marks a production URL, read once when the class
   * loads.
   */
  private static final String sf_prodDbUrl = s_properties.getProperty("db.url.prod");
  private String m_dbName;
  private String m_dbVersion;
  private String m_dbUserId;
  private String m_dbUrl;


  public String getDbName() {
    return m_dbName;
  }

  public String getDbVersion() {
    return m_dbVersion;
  }

  public String getDbUserId() {
    return m_dbUserId;
  }

  public String getDbUrl() {
    return m_dbUrl;
  }

  public boolean isLiveSchema() {
    return isLiveSchema(m_dbUserId);
  }

  public static boolean isLiveSchema(String userId) {
    // Trims first, so " LIVE " matches, while null, empty or blank input gives false.
    userId = StringUtils.stripToNull(userId);
    return userId != null && "live".equalsIgnoreCase(userId);
  }

  public boolean isPreviewSchema() {
    return isPreviewSchema(m_dbUserId);
  }

  public static boolean isPreviewSchema(String userId) {
    userId = StringUtils.stripToNull(userId);
    return userId != null && "preview".equalsIgnoreCase(userId);
  }

  public boolean isProductionDb() {
    return isProductionDb(m_dbUrl);
  }

  public static boolean isProductionDb(String dbInfo) {
    dbInfo = StringUtils.stripToNull(dbInfo);
    // Case-sensitive substring test of the trimmed URL against the configured production value.
    return dbInfo != null && dbInfo.contains(sf_prodDbUrl);
  }


  /**
   * Overwrites all four fields on each run, so a reused instance reflects the last connection.
   */
  public void execute(Connection connection) throws SQLException {
    DatabaseMetaData dbMetaData = connection.getMetaData();
    m_dbName = dbMetaData.getDatabaseProductName();
    m_dbVersion = dbMetaData.getDatabaseProductVersion();
    m_dbUserId = dbMetaData.getUserName();
    m_dbUrl = dbMetaData.getURL();
  }
}
