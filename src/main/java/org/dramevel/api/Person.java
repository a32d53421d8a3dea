package org.dramevel.api;

import org.dramevel.model.BasicObject;

/**
 * Describes a person associated with a DrameVel pages.
 *
 */
public interface Person extends BasicObject, Comparable<Person> {

  String getName();

  void setName(String name);

  String getEmail();

  void setEmail(String email);

}
