/*
 * Supplies Hibernate with string identifiers for submissions by prefixing "PS" to the next value
 * of the database sequence submission_seq, read over the session's own JDBC connection.
 */
package org.dramevel.util.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.dramevel.util.DbUtils;

/**
 * An ID generator for submissions.
 */
public class SubmissionIdGenerator implements IdentifierGenerator {

  @Override
  public Serializable generate(SessionImplementor session, Object object) throws HibernateException {
    Connection connection = session.connection();
    try {
      // A sequence value of 42 becomes the identifier "PS42".
      return "PS" + DbUtils.getNextSequenceValue(connection, "submission_seq");
    } catch (SQLException ex) {
      throw new HibernateException("Error getting next sequence value", ex);
    }
  }
}
