package org.dramevel.hibernate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.StandardBasicTypes;

/**
 * Stores a Unicode String in a long character column, so any text fits whatever length the
 * mapping states. The work is handed to a Hibernate basic type.
 */
public class UtfStringType extends ImmutableValueType {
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
  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
      throws SQLException {
    return m_type.nullSafeGet(rs, names[0], session);
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
      throws SQLException {
    m_type.nullSafeSet(st, value, index, session);
  }
}
