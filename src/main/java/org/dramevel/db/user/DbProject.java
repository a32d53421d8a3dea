/*
 * Maps a project to PgkbComm.Projects on top of a named base object, redirecting the inherited id
 * and name properties to the projectId and projectName columns. Initialising the class registers
 * it with ObjectType.PROJECT as the concrete class behind Project. The entity holds membership
 * flags, optional link and grant strings, a required path, and a many-to-one link to the principal
 * investigator, a DbUser. Nicknames are trimmed to null on the way in. Projects sort by nickname,
 * then name, then id. Approval hands the project to the approval context and returns the live
 * object it supplies.
 */
package org.dramevel.db.user;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;
import org.dramevel.db.ApprovableBasicObject;
import org.dramevel.db.ApprovalContext;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractNamedBasicObject;
import org.dramevel.model.ObjectType;
import org.dramevel.model.user.Project;
import org.dramevel.model.user.User;
import org.dramevel.util.ComparatorUtils;

/**
 * This is a concrete DB implementation of the <CODE>Project</CODE> interface.
 */
@Entity
@Table(schema = "PgkbComm", name = "Projects")
@AttributeOverrides({
  // Renames the base class's id and name columns for this table only, so other subclasses keep
  // their own column names.
  @AttributeOverride(name = "id", column = @Column(name = "projectId")),
  @AttributeOverride(name = "name", column = @Column(name = "projectName"))
  })
public class DbProject extends AbstractNamedBasicObject implements Project, ApprovableBasicObject
  {
  // A unique column, which setNickname normalises so that blank input is stored as null.
  private String m_nickname;
  private User m_principalInvestigator;
  private boolean m_isPgrnMember;
  private boolean m_pgrnAlumni;
  private boolean m_isPgrnAffiliate;
  private boolean m_isNhlbiMember;
  private boolean m_isConsortium;
  private String m_url;
  private String m_host;
  private String m_hostUrl;
  private String m_dbSnpId;
  private String m_grantId;
  private String m_path;
  private boolean m_isDefunct;
  private boolean m_isActive;
  
  
  // Runs once, when the JVM initialises this class, so the ObjectType registration exists only
  // after DbProject has been loaded.
  static
    {
    ObjectType.PROJECT.setClasses(Project.class, DbProject.class);
    }

  
  // Because the setter turns whitespace-only input into null, a blank nickname fails @NotEmpty
  // instead of being saved as spaces.
  @Override
  @Column(name = "nickname", unique = true, length = 100)
  @Length(max = 100)
  @NotEmpty
  public String getNickname()
    {
    return m_nickname;
    }

  @Override
  public void setNickname(String name)
    {
    // trimToNull strips the ends, so "  Alpha " becomes "Alpha", while "   " or "" becomes null.
    m_nickname = StringUtils.trimToNull(name);
    }

  // Only MERGE and REFRESH cascade to the user. Persisting or deleting a project never persists or
  // deletes its principal investigator, so that user must already be managed or be merged.
  @Override
  @ManyToOne(targetEntity = DbUser.class, cascade = { CascadeType.MERGE, CascadeType.REFRESH })
  @JoinColumn(name = "piUserId")
  public User getPrincipalInvestigator()
    {
    return m_principalInvestigator;    
    }
  
  @Override
  public void setPrincipalInvestigator(User pi)
    {
    m_principalInvestigator = pi;    
    }
  
  @Override
  @Column(name = "isActive")
  public boolean isActive()
    {
    return m_isActive;
    }
  
  @Override
  public void setActive(boolean value)
    {
    m_isActive = value;
    }
  
  // The property name isPgrnMember differs from its column, isNetworkMember, which matters for HQL
  // (which uses property names) versus SQL (which uses column names).
  @Override
  @Column(name="isNetworkMember")
  public boolean isPgrnMember()
    {
    return m_isPgrnMember;
    }
  
  @Override
  public void setPgrnMember(boolean isMember)
    {
    m_isPgrnMember = isMember;
    }
  
  @Override
  @Column(name="isPgrnAlumni")
  public boolean isPgrnAlumni()
    {
    return m_pgrnAlumni;
    }
  
  @Override
  public void setPgrnAlumni(boolean isAlumni)
    {
    m_pgrnAlumni = isAlumni;
    }

  @Override
  @Column(name="isPgrnAffiliate")
  public boolean isPgrnAffiliate()
    {
    return m_isPgrnAffiliate;
    }
  
  @Override
  public void setPgrnAffiliate(boolean isAffiliate)
    {
    m_isPgrnAffiliate = isAffiliate;
    }

  @Override
  @Column(name="isNhlbiMember")
  public boolean isNhlbiMember()
    {
    return m_isNhlbiMember;
    }
  
  @Override
  public void setNhlbiMember(boolean isMember)
    {
    m_isNhlbiMember = isMember;
    }

  @Override
  @Column(name="isConsortium")
  public boolean isConsortium()
    {
    return m_isConsortium;
    }
  
  @Override
  public void setConsortium(boolean consortium)
    {
    m_isConsortium = consortium;
    }

  // length sets the DDL column width and @Length enforces the same 100-character cap at
  // validation. Both must change together.
  @Override
  @Column(name = "url", length = 100)
  @Length(max = 100)
  public String getUrl()
    {
    return m_url;
    }
  
  @Override
  public void setUrl(String url)
    {
    m_url = url;
    }

  @Override
  @Column(name = "host", length = 100)
  @Length(max = 100)
  public String getHost()
    {
    return m_host;
    }
  
  @Override
  public void setHost(String host)
    {
    m_host = host;
    }

  @Override
  @Column(name = "hostUrl", length = 100)
  @Length(max = 100)
  public String getHostUrl()
    {
    return m_hostUrl;
    }
  
  @Override
  public void setHostUrl(String hostUrl)
    {
    m_hostUrl = hostUrl;
    }

  @Override
  @Column(name = "dbSnpUserId", length = 100)
  @Length(max = 100)
  public String getDbSnpId()
    {
    return m_dbSnpId;
    }
  
  @Override
  public void setDbSnpId(String id)    
    {
    m_dbSnpId = id;
    }
  
  // The grant id is capped at 20 characters in both the column and validation.
  @Override
  @Column(name = "grantId", length = 20)
  @Length(max = 20)
  public String getGrantId()
    {
    return m_grantId;
    }
  
  @Override
  public void setGrantId(String id)
    {
    m_grantId = id;
    }
  
  // The path is required and may be up to 400 characters.
  @Override
  @Column(name = "path", length = 400)
  @Length(max = 400)
  @NotEmpty
  public String getPath()
    {
    return m_path;
    }
  
  @Override
  public void setPath(String path)
    {
    m_path = path;
    }

  @Override
  @Column(name = "isDefunct")
  public boolean isDefunct()
    {
    return m_isDefunct;
    }

  @Override
  public void setDefunct(boolean isDefunct)
    {
    m_isDefunct = isDefunct;
    }

  // Falls back to the project name when there is no nickname. For example, a nickname set to "  "
  // is stored as null, so the name is returned.
  @Override
  public String toString()
    {
    if (m_nickname != null)
      return m_nickname;
    else
      return getName();
    }
  
  // The argument is cast to Project, so any other type throws ClassCastException. Ties cascade:
  // nicknames "A" and "B" decide at once, and equal nicknames fall through to name and then to id.
  @Override
  public int compareTo(Object obj)
    {
    if (this == obj)
      {
      return 0;
      }

    Project proj = (Project)obj;
    int rez = ComparatorUtils.compare(m_nickname, proj.getNickname());
    if (rez != 0)
      return rez;

    rez = ComparatorUtils.compare(getName(), proj.getName());
    if (rez != 0)
      return rez;

    return ComparatorUtils.compare(getId(), proj.getId());
    }

  // Copies nothing itself; the result is whatever live object the context returns for this
  // project.
  @Override
  public Project approve(ApprovalContext context) throws PgkbException
    {
    return context.getLiveBasicObject(this);
    }

  }
