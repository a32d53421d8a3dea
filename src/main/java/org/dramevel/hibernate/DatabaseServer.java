package org.dramevel.hibernate;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hsqldb.Database;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerConstants;
import org.dramevel.Global;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the HSQLDB server that stands in for the Oracle database (Oracle syntax mode, on
 * localhost:{@value #PORT}) and makes it ready: the schemas, users and sequences and the tables
 * that only given SQL uses (db/schema.sql), the mapped tables (Hibernate's schema update of the
 * preview, live and dictionary configurations; a string column without a stated length gets
 * 4000; no unique key on the object column of a one-to-many association table), the column defaults and views that given SQL relies on (db/after-mapping.sql) and, in
 * PREVIEW and LIVE, a synonym for every table of the shared PgkbComm schema, as the code names
 * some of them without the schema.
 * Every step is safe to repeat, so the same start serves a new and an existing database.
 */
public class DatabaseServer {
  private static final Logger sf_logger = LoggerFactory.getLogger(DatabaseServer.class);

  /**
   * The port the server listens on (HSQLDB's default), on localhost only.
   */
  public static final int PORT = 9001;
  /**
   * The name the server gives the database.
   */
  public static final String DATABASE_NAME = "dramevel";
  /**
   * The URL the cfg.xml files name.
   */
  public static final String URL = "jdbc:hsqldb:hsql://localhost:" + PORT + "/" + DATABASE_NAME;
  private static final String sf_schemaScript = "db/schema.sql";
  private static final String sf_afterMappingScript = "db/after-mapping.sql";
  private static final String[] sf_mappedConfigs = {"preview-hibernate.cfg.xml", "live-hibernate.cfg.xml",
      "dict-hibernate.cfg.xml"};
  private static final String[] sf_curationSchemas = {"PREVIEW", "LIVE"};
  private static final int sf_unsizedColumnLength = 4000;
  /**
   * HSQLDB error codes for "object name already exists" and "user already exists".
   */
  private static final int sf_errorObjectExists = -5504;
  private static final int sf_errorUserExists = -4003;


  /**
   * Starts the server on the database in the DrameVel folder {@code db.dir} (or the folder given
   * as the only argument), makes it ready and keeps running until the process is stopped.
   */
  public static void main(String[] args) throws Exception {
    File dir = args.length > 0 ? new File(args[0]) : Global.getPropertiesEvaluator().getFileProperty("db.dir");
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Cannot create database folder " + dir);
    }
    final Server server = start("file:" + new File(dir, DATABASE_NAME).getAbsolutePath());
    // Closes the database cleanly when the process is stopped. Only then are the sequences'
    // current values written (using one in a select logs nothing), so the server must not be
    // killed outright.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        server.shutdownWithCatalogs(Database.CLOSEMODE_NORMAL);
      }
    });
    prepare();
    sf_logger.info("Database ready at {} (files in {}); stop with Ctrl-C", URL, dir);
  }


  /**
   * Starts the server on localhost:{@value #PORT}, serving the given HSQLDB database path (e.g.
   * "file:/x/dramevel" or "mem:test") as {@value #DATABASE_NAME}.
   *
   * @throws IllegalStateException if the server does not come online (e.g. the port is taken)
   */
  public static Server start(String databasePath) {
    Server server = new Server();
    server.setLogWriter(null);
    server.setSilent(true);
    server.setAddress("localhost");
    server.setPort(PORT);
    server.setDatabaseName(0, DATABASE_NAME);
    server.setDatabasePath(0, databasePath);
    server.setNoSystemExit(true);
    server.start();
    if (server.getState() != ServerConstants.SERVER_STATE_ONLINE) {
      Throwable error = server.getServerError();
      server.shutdown();
      throw new IllegalStateException("Database server did not start on port " + PORT
          + " (is another database server running there?)", error);
    }
    return server;
  }


  /**
   * Creates what is missing in the running database: runs the schema script as SA, updates the
   * mapped tables, runs the after-mapping script and links the shared tables into PREVIEW and
   * LIVE.
   *
   * @throws IllegalStateException if Hibernate's schema update fails
   */
  public static void prepare() throws SQLException, IOException {
    Connection conn = DriverManager.getConnection(URL, "SA", "");
    try {
      runScript(conn, sf_schemaScript);
      for (String configFile : sf_mappedConfigs) {
        Configuration config = new Configuration().configure(configFile);
        config.buildMappings();
        widenUnsizedColumns(config);
        dropAssociationUniqueKeys(config, conn);
        SchemaUpdate update = new SchemaUpdate(config);
        update.execute(false, true);
        if (!update.getExceptions().isEmpty()) {
          throw new IllegalStateException("Schema update of " + configFile + " failed: " + update.getExceptions());
        }
      }
      runScript(conn, sf_afterMappingScript);
      linkSharedTables(conn);
    } finally {
      conn.close();
    }
  }


  /**
   * Gives the columns whose mapping states no length (Hibernate's default of 255) the largest
   * length of an Oracle VARCHAR2, 4000: the mappings don't say what the Oracle schema had, and text
   * the code writes (e.g. error notes) may be longer than 255.
   */
  private static void widenUnsizedColumns(Configuration config) {
    Iterator<Table> tables = config.getTableMappings();
    while (tables.hasNext()) {
      Iterator columns = tables.next().getColumnIterator();
      while (columns.hasNext()) {
        Column column = (Column)columns.next();
        if (column.getLength() == Column.DEFAULT_LENGTH) {
          column.setLength(sf_unsizedColumnLength);
        }
      }
    }
  }


  /**
   * Takes out of the mapping the unique key that Hibernate puts on the object column of each
   * one-to-many association table, and drops it where a former start made it: the Oracle schema
   * had no such keys, and the code stores one object under many owners (e.g. one data annotation
   * on several drugs, one gene in several pathways).
   */
  private static void dropAssociationUniqueKeys(Configuration config, Connection conn) throws SQLException {
    PreparedStatement find = conn.prepareStatement("select constraint_schema, table_name from "
        + "information_schema.table_constraints where constraint_type = 'UNIQUE' and constraint_name = ?");
    Statement stmt = conn.createStatement();
    try {
      Iterator<Collection> collections = config.getCollectionMappings();
      while (collections.hasNext()) {
        Collection collection = collections.next();
        if (collection.isOneToMany()) {
          continue;
        }
        Iterator keys = collection.getCollectionTable().getUniqueKeyIterator();
        while (keys.hasNext()) {
          String name = ((UniqueKey)keys.next()).getName().toUpperCase();
          keys.remove();
          find.setString(1, name);
          ResultSet rs = find.executeQuery();
          while (rs.next()) {
            stmt.execute("alter table " + rs.getString(1) + ".\"" + rs.getString(2) + "\" drop constraint " + name);
          }
          rs.close();
        }
      }
    } finally {
      stmt.close();
      find.close();
    }
  }


  /**
   * Runs the statements of a classpath SQL script, each ended by a semicolon at the end of a line;
   * a statement that creates something that already exists is skipped.
   */
  static void runScript(Connection conn, String resource) throws SQLException, IOException {
    Statement stmt = conn.createStatement();
    try {
      for (String sql : readStatements(resource)) {
        execute(stmt, sql);
      }
    } finally {
      stmt.close();
    }
  }

  private static List<String> readStatements(String resource) throws IOException {
    InputStream in = DatabaseServer.class.getClassLoader().getResourceAsStream(resource);
    if (in == null) {
      throw new IOException("No " + resource + " on the classpath");
    }
    List<String> statements = Lists.newArrayList();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    try {
      StringBuilder sql = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("--")) {
          continue;
        }
        sql.append(line).append('\n');
        if (text.endsWith(";")) {
          statements.add(sql.substring(0, sql.lastIndexOf(";")));
          sql.setLength(0);
        }
      }
    } finally {
      reader.close();
    }
    return statements;
  }

  private static void execute(Statement stmt, String sql) throws SQLException {
    try {
      stmt.execute(sql);
    } catch (SQLException ex) {
      if (ex.getErrorCode() != sf_errorObjectExists && ex.getErrorCode() != sf_errorUserExists) {
        throw ex;
      }
    }
  }

  /**
   * Gives PREVIEW and LIVE a synonym for each PgkbComm table they do not have, as the Oracle
   * schema's synonyms did.
   */
  private static void linkSharedTables(Connection conn) throws SQLException {
    List<String> tables = Lists.newArrayList();
    Statement stmt = conn.createStatement();
    try {
      ResultSet rs = stmt.executeQuery("select table_name from information_schema.tables where table_schema='PGKBCOMM'");
      while (rs.next()) {
        tables.add(rs.getString(1));
      }
      rs.close();
      for (String schema : sf_curationSchemas) {
        for (String table : tables) {
          execute(stmt, "create synonym " + schema + ".\"" + table + "\" for PGKBCOMM.\"" + table + "\"");
        }
      }
    } finally {
      stmt.close();
    }
  }
}
