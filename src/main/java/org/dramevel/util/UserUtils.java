package org.dramevel.util;

import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.SortedSet;

import org.dramevel.exception.PgkbRuntimeException;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;

/**
 * Static utility methods for working with privileges.
 *
 */
public class UserUtils {
  private static final EnumSet<UserPrivilege> sf_devPrivs       = EnumSet.noneOf(UserPrivilege.class);
  private static final EnumSet<UserPrivilege> sf_curatorPrivs   = EnumSet.noneOf(UserPrivilege.class);
  private static final String sf_saltChars =
      "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  private static final SecureRandom sf_random = new SecureRandom();
  
  static {
    sf_devPrivs.add(UserPrivilege.DRAMEVEL_ADMIN);
    sf_devPrivs.add(UserPrivilege.DRAMEVEL_DEV);
    
    sf_curatorPrivs.addAll(sf_devPrivs);
    sf_curatorPrivs.add(UserPrivilege.DRAMEVEL_CURATOR);
  }
  
  /**
   * Private default constructor.
   */
  private UserUtils() {}

  /**
   * Encrypt a password, using a randomly generated salt.
   * @param password a String to encrypt.
   * @return an encrypted String of <code>password</code>
   */
  public static String encryptPassword(String password) {
    char[] salt = new char[2];
    for (int i = 0; i < salt.length; i++) {
      salt[i] = sf_saltChars.charAt(sf_random.nextInt(sf_saltChars.length()));
    }
    return Crypt.crypt(new String(salt), password);
  }

  /**
   * Returns true if the given User has the specified privilege or if the specified privilege is null.
   * @param user a User
   * @param priv the privilege we are checking if User can do
   * @return true if the user has the privilege, false if not
   */
  public static boolean hasPrivilege(User user, UserPrivilege priv) {
    if (priv == null) {
      return true;
    }
    if (user == null) {
      return false;
    }
    Set privileges = user.getPrivileges();
    return privileges != null && privileges.contains(priv);
  }
  
  /**
   * Returns true if the given User has any of the given Privileges.
   * @param user a User
   * @param privs the privileges to check for
   * @return true if the User has any of the given privileges, false if not
   * @throws PgkbRuntimeException if privs equals Collections.singleton(null);
   */
  public static boolean hasPrivilege(User user, Set<UserPrivilege> privs) {
    if (privs == null || privs.isEmpty()) {
      return true;
    }
    if (privs.size() == 1 && privs.contains(null)) {
      throw new PgkbRuntimeException("Privileges to check is null");
    }
    
    if (user == null) {
      return false;
    }
    
    Set privileges = user.getPrivileges();
    if (privileges == null) {
      return false;
    }
    for (UserPrivilege priv : privs) {
      if (privileges.contains(priv)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Returns true if User has this priv in project.
   * A user with DRAMEVEL_ADMIN privilege is considered to have every project privilege.
   *
   * @param user a User to check if have privilege
   * @param proj the project we are checking that User has the privilege in
   * @param priv the privilege we are checking for
   * @return true if the user has the privilege, false if not
   */
  public static boolean hasPrivilege(User user, Project proj, ProjectPrivilege priv) {
    return hasPrivilege(user, proj, priv, true);
  }
  
  /**
   * Returns true if User has this priv in project.
   * @param user a User to check if have privilege
   * @param proj the project we are checking that User has the privilege in
   * @param priv the privilege we are checking for
   * @param doAdminCheck if true, a user with DRAMEVEL_ADMIN privilege is considered to have the privilege
   * @return true if the user has the privilege, false if not
   */
  private static boolean hasPrivilege(User user, Project proj, ProjectPrivilege priv, boolean doAdminCheck) {
    if (priv == null) {
      return true;
    }
    if (proj == null) {
      throw new NullPointerException("Project is null");
    }

    Set privileges = user.getPrivileges();
    if (doAdminCheck && privileges != null) {
      if (privileges.contains(UserPrivilege.DRAMEVEL_ADMIN)) {
        return true;
      }
    }
    
    Set<UserRole> roles = user.getRoles();
    if (roles != null) {
      for (UserRole role : roles) {
        if (role.getProject() != null && proj.getId() == role.getProject().getId()) {
          privileges = role.getProjectPrivileges();
          if (privileges != null && privileges.contains(priv)) {
            return true;
          }
        }
      }
    }
    
    return false;
  }

  /**
   * Get if the user has this priv in any of the given projects.
   * @param user the user
   * @param projects a set of projects
   * @param priv the project priv
   * @return true if the user has the privilege in a project in the given set, false if not
   */
  public static boolean hasPrivilege(User user, Set<Project> projects, ProjectPrivilege priv) {
    Set privileges = user.getPrivileges();
    if (privileges != null && privileges.contains(UserPrivilege.DRAMEVEL_ADMIN)) {
      return true;
    }

    for (Project project : projects) {
      if (hasPrivilege(user, project, priv, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the given User has the amount of privileges required to view a Submission
   * that has the given projects as part of its project list.
   *
   * @param user a User instance to check for privileges
   * @param projects a list of Project instances which the object is associated with
   * @return true if <code>user</code> can view a Submission with <code>projects</code> as its project list
   */
  public static boolean hasViewPrivilege(User user, Collection<Project> projects) {
    return isDev(user) || isInProject(user, projects);
  }
  
  
  /**
   * Checks if the user has submit privileges.
   * @param user The user in question.
   * @param proj Project of the submission.
   * @return Privilege.
   */
  public static boolean hasEditPrivilege(User user, Project proj) {
    if (user == null) {
      return false;
    }
    if (hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV)) {
      return true;
    }
    if (proj == null) {
      throw new NullPointerException("Project is null");
    }
    return hasPrivilege(user, proj, ProjectPrivilege.SUBMIT);
  }
  
  /**
   * Check if the given User has edit privileges for at least one of the given Projects.
   * @param user the User to check for privileges
   * @param projects a Collection of Project objects to check <code>user</code> against
   * @return true if <code>user</code> has edit privileges, false if not
   */
  public static boolean hasEditPrivilege(User user, Collection<Project> projects) {
    if (user == null) {
      return false;
    }

    if (hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV)) {
      return true;
    }
    
    if (projects == null) {
      throw new NullPointerException("Projects is null");
    }
    
    for (Project proj : projects) {
      if (hasPrivilege(user, proj, ProjectPrivilege.SUBMIT)) {
        return true;
      }
      if (hasPrivilege(user, proj, ProjectPrivilege.PRINCIPAL_INVESTIGATOR)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Gets all the Projects a user can edit.
   *
   * @param user the User  
   * @return a sorted set of Projects objects
   */
  public static SortedSet<Project> hasEditPrivilege(User user) {
    SortedSet<Project> projects = Sets.newTreeSet();
    for (UserRole role : user.getRoles()) {
      if (hasPrivilege(user, role.getProject(), ProjectPrivilege.SUBMIT)) {
        projects.add(role.getProject());
      }
    }
    return projects;
  }
  
  /**
   * Checks if a user has approve privileges.
   * @param user User object.
   * @param proj Project of the submission.
   * @return Return privilege.
   */
  public static boolean hasApprovePrivilege(User user, Project proj) {
    if (user == null) {
      return false;
    }
    if (hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV)) {
      return true;
    }
    if (proj == null) {
      throw new NullPointerException("Project is null");
    }
    return hasPrivilege(user, proj, ProjectPrivilege.APPROVE);
  }
  
  /**
   * Checks if a user has approve privileges.
   * @param user User object.
   * @param projects Project of the submission.
   * @return Return privilege.
   */
  public static boolean hasApprovePrivilege(User user, Collection<Project> projects) {
    if (user == null) {
      return false;
    }
    if (hasPrivilege(user, UserPrivilege.DRAMEVEL_DEV)) {
      return true;
    }
    if (projects == null) {
      throw new NullPointerException("Project is null");
    }
    for (Project proj : projects) {
      if (hasPrivilege(user, proj, ProjectPrivilege.APPROVE)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Checks if the user is a curator (or a developer).
   *
   * @param user The user object.
   * @return True if the user is a DrameVel curator, False otherwise.
   */
  public static boolean isCurator(User user) {
    return hasPrivilege(user, sf_curatorPrivs);
  }

  /**
   * Checks if the user is a developer.
   *
   * @param user The user object.
   * @return True if the user is a DrameVel dev, False otherwise.
   */
  public static boolean isDev(User user) {
    return hasPrivilege(user, sf_devPrivs);
  }
  
  /**
   * Get a set of all the Projects a user is a member of.
   * @param user a User to get Projects for.
   * @return the Projects, an empty set if none.
   * @throws NullPointerException if <code>user</code> is null
   */
  public static Set<Project> getProjects(User user) {
    if (user == null) {
      throw new NullPointerException("user is null");
    }
    Set<Project> projects = Sets.newHashSet();
    Set<UserRole> roles = user.getRoles();
    if (roles != null) {
      for (UserRole role : roles) {
        projects.add(role.getProject());
      }
    }
    return projects;
  }
  
  
  /**
   * Returns true if <code>user</code> is a member of <code>project</code>, false if not.
   * This will return false if <code>user</code> is null.
   *
   * @param user a User to check membership for
   * @param project the Project to check membership for
   * @return true if <code>user</code> is a member of <code>project</code>, false if not
   */
  public static boolean isInProject(User user, Project project) {
    if (user != null) {
      for (UserRole role : user.getRoles()) {
        if (role.getProject().equals(project)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns true if <code>user</code> is a member of <code>projects</code>, false if not.
   * This method will return true if <code>user</code> belongs to any of the Projects in <code>projects</code>.
   * This will return false if <code>user</code> is null.
   *
   * @param user a User to check membership for
   * @param projects a Collection of Project instances to check membership against
   * @return true if <code>user</code> is a member of <code>projects</code>, false if not
   */
  public static boolean isInProject(User user, Collection<Project> projects) {
    if (user != null) {
      for (UserRole role : user.getRoles()) {
        if (projects.contains(role.getProject())) {
          return true;
        }
      }
    }
    return false;
  }
  
}
