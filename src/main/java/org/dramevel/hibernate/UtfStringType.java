package org.dramevel.hibernate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.usertype.UserType;

/**
 * Stores a Unicode String in a long character column, so any text fits whatever length the
 * mapping states. The work is handed to a Hibernate basic type.
 */
public class UtfStringType implements UserType {
  private final AbstractSingleColumnStandardBasicType<String> m_type;
  private final int[] m_sqlTypes;


  public UtfStringType() {
    this(StandardBasicTypes.TEXT);
  }

  /**
   * @param type the basic type that reads and writes the column
   */
  protected UtfStringType(AbstractSingleColumnStandardBasicType<String> type) {
    m_type = type;
    m_sqlTypes = new int[]{type.sqlType()};
  }

  @Override
  public int[] sqlTypes() {
    return m_sqlTypes;
  }

  @Override
  public Class returnedClass() {
    return String.class;
  }

  @Override
  public boolean equals(Object x, Object y) {
    return x == y || (x != null && x.equals(y));
  }

  @Override
  public int hashCode(Object x) {
    return x.hashCode();
  }

  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
      throws SQLException {
    return m_type.nullSafeGet(rs, names[0], session);
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
      throws SQLException {
    m_type.nullSafeSet(st, value, index, session);
  }

  /**
   * Strings are immutable, so the value itself is its copy.
   */
  @Override
  public Object deepCopy(Object value) {
    return value;
  }

  @Override
  public boolean isMutable() {
    return false;
  }

  @Override
  public Serializable disassemble(Object value) {
    return (Serializable)value;
  }

  @Override
  public Object assemble(Serializable cached, Object owner) {
    return cached;
  }

  @Override
  public Object replace(Object original, Object target, Object owner) {
    return original;
  }
}
