/*
 * Maps one user's role in one project to the UserRoles table. Its privileges are a naturally
 * sorted set, kept in a join table and loaded eagerly with the role. The static block registers
 * the interface and this class with USER_ROLE when the class loads. Roles are ordered by project
 * first, so a user's roles sort by project.
 */
package org.dramevel.db.user;

import com.google.common.collect.Sets;

import java.util.SortedSet;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.ProjectPrivilege;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserRole;
import org.dramevel.util.comparators.BasicObjectComparator;
import org.dramevel.util.comparators.ProjectComparator;

/**
 * This is a DB implementation of the <CODE>UserRole</CODE> interface: the privileges a user has
 * within one project.
 */
@Entity
@Table(schema = "PgkbComm", name = "UserRoles")
@AttributeOverride(name = "id", column = @Column(name = "userRoleId"))
public class DbUserRole extends AbstractBasicObject implements UserRole
  {
  private User m_user;
  private Project m_project;
  /**
   * Null until a set is assigned or the first privilege is added; the add and remove methods both
   * handle null.
   */
  private SortedSet<ProjectPrivilege> m_projectPrivileges;


  static
    {
    // Runs once, when the class is first loaded.
    ObjectType.USER_ROLE.setClasses(UserRole.class, DbUserRole.class);
    }


  @Override
  @ManyToOne(targetEntity = DbUser.class)
  @JoinColumn(name = "userId")
  public User getUser()
    {
    return m_user;
    }

  /**
   * Sets the user owning this role; {@link DbUser#addRole} and {@link DbUser#removeRole} keep it.
   */
  public void setUser(User user)
    {
    m_user = user;
    }


  @Override
  @ManyToOne(targetEntity = DbProject.class)
  @JoinColumn(name = "projectId")
  @NotNull
  public Project getProject()
    {
    return m_project;
    }

  @Override
  public void setProject(Project project)
    {
    m_project = project;
    }


  @Override
  @ElementCollection(fetch = FetchType.EAGER)
  @Type(type = "projectPrivilege")
  @JoinTable(schema = "PgkbComm", name = "UserRolePrivAssociations", joinColumns = @JoinColumn(name = "userRoleId"))
  @Column(name = "projectPrivilegeId")
  @Sort(type = SortType.NATURAL)
  public SortedSet<ProjectPrivilege> getProjectPrivileges()
    {
    // Returns the field itself, so a caller's changes go straight into the mapped collection.
    return m_projectPrivileges;
    }

  @Override
  public void setProjectPrivileges(SortedSet<ProjectPrivilege> projectPrivileges)
    {
    m_projectPrivileges = projectPrivileges;
    }

  @Override
  public void addProjectPrivilege(ProjectPrivilege projectPrivilege)
    {
    // A null privilege is ignored rather than stored.
    if (projectPrivilege != null)
      {
      // The set is created here, so adding works on a new role that never had one assigned. A tree
      // set keeps the same natural order as the mapping's sort.
      if (m_projectPrivileges == null)
        m_projectPrivileges = Sets.newTreeSet();

      m_projectPrivileges.add(projectPrivilege);
      }
    }

  @Override
  public void removeProjectPrivilege(ProjectPrivilege projectPrivilege)
    {
    // With no set yet there is nothing to remove, so the call does nothing.
    if (projectPrivilege != null && m_projectPrivileges != null)
      {
      m_projectPrivileges.remove(projectPrivilege);
      }
    }


  /**
   * Orders roles by project (nickname), then by id.
   */
  @Override
  public int compareTo(UserRole o)
    {
    if (this == o)
      {
      return 0;
      }
    // Any role sorts after null.
    if (o == null)
      {
      return 1;
      }
    int rez = ProjectComparator.getComparator().compare(getProject(), o.getProject());
    if (rez != 0)
      {
      return rez;
      }
    // Reached only when both projects compare equal, as with two roles in the same project; the
    // base comparator breaks the tie.
    return BasicObjectComparator.getComparator().compare(this, o);
    }
  }
