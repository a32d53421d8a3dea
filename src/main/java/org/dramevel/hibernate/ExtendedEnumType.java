package org.dramevel.hibernate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.internal.util.ReflectHelper;
import org.hibernate.usertype.ParameterizedType;
import org.dramevel.util.ExtendedEnum;
import org.dramevel.util.ExtendedEnumHelper;

/**
 * Stores an {@link ExtendedEnum} constant as its numeric id. One class serves every ExtendedEnum:
 * each type definition names its enum class with the {@value #ENUM_CLASS} parameter (see
 * package-info.java).
 */
public class ExtendedEnumType extends ImmutableValueType implements ParameterizedType {
  /**
   * Name of the parameter that holds the enum's class name.
   */
  public static final String ENUM_CLASS = "enumClass";
  private static final int[] sf_sqlTypes = new int[]{Types.INTEGER};

  private Class<? extends ExtendedEnum> m_enumClass;


  /**
   * Reads the enum class from the {@value #ENUM_CLASS} parameter.
   *
   * @throws MappingException if the parameter is missing or names no ExtendedEnum class
   */
  @Override
  @SuppressWarnings("unchecked")
  public void setParameterValues(Properties parameters) {
    String className = parameters == null ? null : parameters.getProperty(ENUM_CLASS);
    if (className == null) {
      throw new MappingException("ExtendedEnumType needs the " + ENUM_CLASS + " parameter");
    }
    try {
      Class clz = ReflectHelper.classForName(className, getClass());
      if (!ExtendedEnum.class.isAssignableFrom(clz)) {
        throw new MappingException(className + " is not an ExtendedEnum");
      }
      m_enumClass = clz;
    } catch (ClassNotFoundException ex) {
      throw new MappingException("Unknown ExtendedEnum class " + className, ex);
    }
  }

  @Override
  public int[] sqlTypes() {
    return sf_sqlTypes;
  }

  @Override
  public Class returnedClass() {
    return m_enumClass;
  }

  /**
   * Gives the constant whose id is in the column, or null for SQL NULL.
   *
   * @throws HibernateException if no constant of the enum has that id
   */
  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner)
      throws SQLException {
    int id = rs.getInt(names[0]);
    if (rs.wasNull()) {
      return null;
    }
    ExtendedEnum value = getHelper().lookupById(id);
    if (value == null) {
      throw new HibernateException("No " + m_enumClass.getName() + " has id " + id);
    }
    return value;
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session)
      throws SQLException {
    if (value == null) {
      st.setNull(index, Types.INTEGER);
    } else {
      st.setInt(index, ((ExtendedEnum)value).getId());
    }
  }

  private ExtendedEnumHelper getHelper() {
    ExtendedEnumHelper helper = ExtendedEnumHelper.getExtendedEnumHelper(m_enumClass);
    if (helper == null) {
      throw new HibernateException(m_enumClass.getName() + " has no registered constants");
    }
    return helper;
  }
}
