package org.dramevel.hibernate;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.jdbc.Work;

/**
 * This {@link Work} implementation just does a {@link Connection#commit()}.
 *
 */
public class CommitWork implements Work {


  /**
   * Commits directly on the JDBC connection that Hibernate passes in.
   */
  @Override
  public void execute(Connection connection) throws SQLException {
    connection.commit();
  }
}
