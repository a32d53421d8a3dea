package org.dramevel.model;

/**
 * Object that carries a version number.
 */
public interface VersionAware {

  /**
   * Getter and setter pair so bean-style persistence can read and write the value.
   */
  int getVersion();

  void setVersion(int version);
}
