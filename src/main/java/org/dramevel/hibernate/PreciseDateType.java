package org.dramevel.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a {@link Date} in a TIMESTAMP column with its milliseconds, and reads it back as a plain
 * {@link Date} (not a {@link Timestamp}), so a loaded value equals the one that was saved.
 */
public class PreciseDateType implements UserType {
  private static final int[] sf_sqlTypes = new int[]{Types.TIMESTAMP};


  @Override
  public int[] sqlTypes() {
    return sf_sqlTypes;
  }

  @Override
  public Class returnedClass() {
    return Date.class;
  }

  /**
   * Two dates are equal when they stand for the same millisecond.
   */
  @Override
  public boolean equals(Object x, Object y) {
    if (x == y) {
      return true;
    }
    if (x == null || y == null) {
      return false;
    }
    return ((Date)x).getTime() == ((Date)y).getTime();
  }

  @Override
  public int hashCode(Object x) {
    return Long.valueOf(((Date)x).getTime()).hashCode();
  }

  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
      throws SQLException {
    Timestamp timestamp = rs.getTimestamp(names[0]);
    return timestamp == null ? null : new Date(timestamp.getTime());
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
      throws SQLException {
    if (value == null) {
      st.setNull(index, Types.TIMESTAMP);
    } else {
      st.setTimestamp(index, new Timestamp(((Date)value).getTime()));
    }
  }

  @Override
  public Object deepCopy(Object value) {
    return value == null ? null : new Date(((Date)value).getTime());
  }

  /**
   * A Date can be changed through its setters, so Hibernate keeps copies to spot changes.
   */
  @Override
  public boolean isMutable() {
    return true;
  }

  @Override
  public Serializable disassemble(Object value) {
    return (Serializable)deepCopy(value);
  }

  @Override
  public Object assemble(Serializable cached, Object owner) {
    return deepCopy(cached);
  }

  @Override
  public Object replace(Object original, Object target, Object owner) {
    return deepCopy(original);
  }
}
