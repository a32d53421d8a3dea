/*
 * Links one User to one Project through a sorted set of ProjectPrivilege values. The set can be
 * replaced whole or changed one element at a time.
 */
package org.dramevel.model.user;

import java.util.SortedSet;

import org.dramevel.model.BasicObject;

/**
 * Interface for UserRole objects.
 *
 */
public interface UserRole extends BasicObject, Comparable<UserRole> {

  User getUser();

  SortedSet<ProjectPrivilege> getProjectPrivileges();

  void setProjectPrivileges(SortedSet<ProjectPrivilege> projectPrivileges);

  void addProjectPrivilege(ProjectPrivilege projectPrivilege);

  void removeProjectPrivilege(ProjectPrivilege projectPrivilege);

  Project getProject();

  void setProject(Project project);

}
