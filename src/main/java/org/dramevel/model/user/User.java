/*
 * Declares the contract for an account. It has an id, a name, a status, a password, an email, a
 * locale and the time of the last login. It also holds a sorted set of UserPrivilege values, which
 * can be replaced whole or changed one element at a time. A deprecated sorted set of UserRole
 * objects can be handled the same way.
 */
package org.dramevel.model.user;

import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;

/**
 * Interface for User objects.
 *
 */
public interface User extends Comparable<User> {

  String getUserId();

  void setUserId(String userId);

  String getName();

  void setName(String name);

  UserStatus getStatus();

  void setStatus(UserStatus status);

  SortedSet<UserPrivilege> getPrivileges();

  void setPrivileges(SortedSet<UserPrivilege> privileges);

  void addPrivilege(UserPrivilege privilege);

  void removePrivilege(UserPrivilege privilege);

  @Deprecated
  SortedSet<UserRole> getRoles();

  @Deprecated
  void setRoles(SortedSet<UserRole> roles);

  @Deprecated
  void addRole(UserRole role);

  @Deprecated
  void removeRole(UserRole removeRole);

  @Deprecated
  void removeAllRoles();

  String getPassword();

  void setPassword(String password);

  String getEmail();

  void setEmail(String email);

  Locale getLocale();

  void setLocale(Locale currLocale);

  Date getLastLoginTimestamp();

  void setLastLoginTimestamp(Date timestamp);
}
