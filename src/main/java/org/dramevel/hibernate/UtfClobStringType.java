package org.dramevel.hibernate;

import org.hibernate.type.StandardBasicTypes;

/**
 * Stores a Unicode String in a CLOB column and reads it back whole as a String.
 */
public class UtfClobStringType extends UtfStringType {

  public UtfClobStringType() {
    super(StandardBasicTypes.MATERIALIZED_CLOB);
  }
}
