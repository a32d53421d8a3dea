/*
 * Maps a user account to PgkbComm.Users, and the class registers itself with ObjectType.USER when
 * loaded. Privileges are an eagerly loaded, naturally sorted value collection in
 * UserPrivAssociations. Roles are eagerly loaded DbUserRole entities linked back through their
 * user property, so the add and remove role methods keep that back-reference in step with the set.
 * A password can be stored as given, or be passed through Crypt.crypt with a time-based salt while
 * the clear text is kept in memory only. Equality and hashing use the user id, display name and
 * status, and ordering goes to UserComparator.
 */
package org.dramevel.db.user;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;
import org.dramevel.model.ObjectType;
import org.dramevel.model.user.User;
import org.dramevel.model.user.UserPrivilege;
import org.dramevel.model.user.UserRole;
import org.dramevel.model.user.UserStatus;
import org.dramevel.util.Crypt;
import org.dramevel.util.comparators.UserComparator;

/**
 * This is a DB implementation of the <CODE>User</CODE> interface.
 */
@Entity
@Table(schema = "PgkbComm", name = "Users")
public class DbUser implements User
  {
  private String m_userId;
  private String m_displayName;
  private UserStatus m_status = UserStatus.NOT_APPROVED;
  /**
   * Stays null until setPrivileges or the first addPrivilege call, so callers of getPrivileges
   * must allow for null.
   */
  private SortedSet<UserPrivilege> m_privileges;
  private SortedSet<UserRole> m_roles;
  private String m_clearPwd;
  private String m_pwd;
  private String m_email;
  private Locale m_locale = Locale.US;
  private Date m_loginTimestamp;
  
  
  static
    {
    ObjectType.USER.setClasses(User.class, DbUser.class);
    }

  
  @Override
  @Id
  @Column(name = "userId", length = 200)
  @Length(max = 200)
  @NotEmpty
  public String getUserId()
    {
    return m_userId;
    }
  
  @Override
  public void setUserId(String id)
    {
    // Trimming turns " bob " into "bob", and a null id throws NullPointerException.
    m_userId = id.trim();
    }
  

  @Override
  @Column(name = "displayName", length = 400)
  @Length(max = 400)
  @NotEmpty
  public String getName()
    {
    return m_displayName;
    }

  @Override
  public void setName(String name)
    {
    m_displayName = name;
    }
  
  
  @Override
  @Column(name = "userStatus")
  @Type(type = "userStatus")
  @NotNull 
  public UserStatus getStatus()
    {
    return m_status;
    }
  
  @Override
  public void setStatus(UserStatus status)
    {
    m_status = status;
    }


  /**
   * Each privilege is a plain value converted by the "userPrivilege" type into a row of
   * UserPrivAssociations keyed by userId. EAGER loads them together with the user.
   */
  @Override
  @ElementCollection(fetch = FetchType.EAGER)
  @Type(type = "userPrivilege")
  @JoinTable(name = "UserPrivAssociations", joinColumns = @JoinColumn(name = "userId"))
  @Column(name = "userPrivilegeId")
  @Sort(type = SortType.NATURAL)
  public SortedSet<UserPrivilege> getPrivileges()
    {
    return m_privileges;
    }
  
  @Override
  public void setPrivileges(SortedSet<UserPrivilege> privs)
    {
    m_privileges = privs;
    }

  /**
   * A null privilege is ignored. The TreeSet is created on first use, and a privilege already
   * present is not added twice.
   */
  @Override
  public void addPrivilege(UserPrivilege priv)
    {
    if (priv != null)
      {
      if (m_privileges == null)
        m_privileges = Sets.newTreeSet();
      
      m_privileges.add(priv);
      }
    }
  
  @Override
  public void removePrivilege(UserPrivilege priv)
    {
    // This is a no-op when the privilege is null or no set exists yet.
    if (priv != null)
      {
      if (m_privileges != null)
        {
        m_privileges.remove(priv);
        }
      }
    }
  
  
  /**
   * mappedBy "user" means the user column on DbUserRole owns the link. orphanRemoval deletes a
   * role row once it leaves this set, and both the JPA and Hibernate cascades apply ALL.
   */
  @Override
  @OneToMany(targetEntity=DbUserRole.class, mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
  @Cascade(value = org.hibernate.annotations.CascadeType.ALL)
  @Sort(type = SortType.NATURAL)
  public SortedSet<UserRole> getRoles()
    {
    return m_roles;
    }
  
  @Override
  public void setRoles(SortedSet<UserRole> roles)
    {
    m_roles = roles;
    }
  
  @Override
  public void addRole(UserRole role)
    {
    if (role != null)
      {
      if (m_roles == null)
        m_roles = Sets.newTreeSet();
      
      ((DbUserRole)role).setUser(this);
      // The back-reference set on the line above is what gets stored for the owning side; adding
      // to the set alone would leave the role without its user. The cast throws ClassCastException
      // for any role that is not a DbUserRole.
      m_roles.add(role);
      }
    }
  
  @Override
  public void removeRole(UserRole role)
    {
    if (role != null)
      {
      if (m_roles != null)
        {
        ((DbUserRole)role).setUser(null);
        // The back-reference is cleared before removal, and orphanRemoval then deletes the row
        // when the change is flushed.
        m_roles.remove(role);
        }
      }
    }
  
  @Override
  public void removeAllRoles()
    {
    if (m_roles != null)
      {
      // Every role's back-reference is cleared before the set is emptied, so none still points at
      // this user.
      for (UserRole role : m_roles)
        ((DbUserRole)role).setUser(null);
      
      m_roles.clear();
      }
    }
  
  
  @Override
  @Column(name = "password", length = 50)
  @Length(max = 50)
  @NotEmpty
  public String getPassword()
    {
    return m_pwd;
    }
  
  @Override
  public void setPassword(String pwd)
    {
    // Stores the value as given, the same as the pre-encoded branch of the two-argument overload.
    m_pwd = pwd;
    }

  /**
   * Returns null for a user loaded from the database, because the clear text is set only by
   * setPassword(pwd, false).
   */
  @Transient
  public String getClearPassword()
    {
    return m_clearPwd;
    }

  /**
   * When isPwdCrypted is true, the value is stored as is. When it is false, the clear text is kept
   * in memory and the stored value comes from Crypt.crypt.
   */
  public void setPassword(String pwd, boolean isPwdCrypted)
    {
    if (isPwdCrypted)
      {
      m_pwd = pwd;
      }
    else
      {
      m_clearPwd = pwd;
      // The salt is the millisecond clock as decimal text, so a clock of 12345 gives the salt
      // "12345". The result must fit the 50-character password column.
      m_pwd = Crypt.crypt(Long.toString(System.currentTimeMillis()), pwd);
      }
    }
  
  
  @Override
  @Column(name = "email", unique = true, length = 100)
  @Length(max = 100)
  @NotEmpty
  public String getEmail()
    {
    return m_email;
    }
  
  @Override
  public void setEmail(String email)
    {
    // Trimmed like the user id, so a null email throws NullPointerException. The column is unique.
    m_email = email.trim();
    }
  
  
  @Override
  @Transient
  public Locale getLocale()
    {
    return m_locale;
    }
  
  @Override
  public void setLocale(Locale locale)
    {
    m_locale = locale;
    }


  @Override
  @Column(name = "loginTimestamp")
  @Type(type = "preciseDate")
  @NotNull
  public Date getLastLoginTimestamp()
    {
    return m_loginTimestamp;
    }
  
  @Override
  public void setLastLoginTimestamp(java.util.Date timestamp)
    {
    m_loginTimestamp = timestamp;
    }
  

  /**
   * Matches against any User implementation on user id, display name and status only. Changing the
   * name or status of a user held in a hash-based set therefore breaks lookups.
   */
  @Override
  public boolean equals(Object obj)
    {
    if (this == obj)
      return true;
    
    if (!(obj instanceof User))
      return false;
    
    User user = (User)obj;
    return new EqualsBuilder().append(getUserId(), user.getUserId())
                              .append(getName(), user.getName())
                              .append(getStatus(), user.getStatus())
                              .isEquals();
    }
  
  @Override
  public int hashCode()
    {
    // Both seeds are odd, as HashCodeBuilder requires. The same three properties as equals keep
    // equal users' hashes equal.
    return new HashCodeBuilder(89, 83).append(getUserId())
                                      .append(getName())
                                      .append(getStatus())
                                      .toHashCode();
    }

  @Override
  public String toString()
    {
    // Falls back to the user id when there is no display name.
    if (m_displayName != null)
      return m_displayName;
    else
      return m_userId;
    }
 
  /**
   * The identity check returns 0 at once. Any other pair is ordered entirely by the shared
   * UserComparator.
   */
  @Override
  public int compareTo(User obj)
    {
    if (this == obj)
      {
      return 0;
      }

    return UserComparator.getComparator().compare(this, obj);
    }

  }
