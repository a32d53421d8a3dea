/*
 * Holds a mutable string name and a value of any type, and it can be serialised only when the
 * value can be.
 */
package org.dramevel.util;

import java.io.Serializable;

/**
 * Wrapper object to store a name/value pair.
 *
 */
public class NameValuePair<T> implements Serializable {

  private String m_name;
  private T m_value;

  public NameValuePair() {
    m_name = null;
    m_value = null;
  }

  public NameValuePair(String name, T value) {
    m_name = name;
    m_value = value;
  }

  public String getName() {
    return m_name;
  }
  public void setName(String name) {
    m_name = name;
  }

  public T getValue() {
    return m_value;
  }
  public void setValue(T value) {
    m_value = value;
  }


  @Override
  public String toString() {
    // toString gives "name : value", and a null name or null value prints as "null".
    StringBuilder strBuilder = new StringBuilder().append(m_name).append(" : ");
    if (m_value != null) {
      strBuilder.append(m_value.toString());
    } else {
      strBuilder.append("null");
    }
    return strBuilder.toString();
  }
}
