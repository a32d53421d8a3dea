package org.dramevel.hibernate;

/**
 * Starts, once per test run, an in-memory database behind the server port the cfg.xml files name
 * and makes it ready as {@link DatabaseServer} does for the real one. Tests that open Hibernate
 * sessions call {@link #start()} first.
 */
public final class TestDatabase {
  private static boolean s_isStarted;


  private TestDatabase() {
  }

  /**
   * Starts the database unless it already runs in this test run.
   *
   * @throws IllegalStateException if the port is taken, e.g. by the database of the README
   */
  public static synchronized void start() throws Exception {
    if (!s_isStarted) {
      DatabaseServer.start("mem:" + DatabaseServer.DATABASE_NAME);
      DatabaseServer.prepare();
      s_isStarted = true;
    }
  }
}
