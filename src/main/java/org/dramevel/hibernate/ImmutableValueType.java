package org.dramevel.hibernate;

import java.io.Serializable;

import org.hibernate.usertype.UserType;

/**
 * The parts of a {@link UserType} whose values can't change once made (strings, enum constants):
 * a value is its own copy and its own cached form, and values compare with equals.
 */
public abstract class ImmutableValueType implements UserType {

  @Override
  public boolean equals(Object x, Object y) {
    return x == y || (x != null && x.equals(y));
  }

  @Override
  public int hashCode(Object x) {
    return x.hashCode();
  }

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
