/*
 * Maps a user's profile (name parts, job and affiliation, postal address, phone and fax, funding
 * source, and account request details) onto the PgkbComm.UserProfiles table. The mapping
 * annotations sit on the getters. Each getter pairs its column name with Bean Validation limits
 * that apply only when validation runs, and each setter stores its argument unchanged, with no
 * trimming or checks. Enum-valued and timestamp properties go through named Hibernate types, and
 * ordering between profiles is handed to the shared ProfileComparator.
 */
package org.dramevel.db.user;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;
import org.dramevel.api.user.FundingSource;
import org.dramevel.api.user.Profile;
import org.dramevel.api.user.PseudoProject;
import org.dramevel.util.comparators.ProfileComparator;

/**
 * This is an implementation of the interface org.dramevel.api.user.Profile.
 * 
 */
@Entity
@Table(schema = "PgkbComm", name = "UserProfiles")
public class DbProfile implements Profile
  {
  /**
   * Primary key with no generator annotation, so the caller must assign it before the profile is
   * persisted.
   */
  private String m_userId;
  private String m_namePrefix;
  private String m_firstName;
  private String m_middleName;
  private String m_lastName;
  private String m_nameSuffix;
  private String m_position;
  private String m_dept;
  private String m_institution;
  private String m_addr1;
  private String m_addr2;
  private String m_city;
  private String m_state;
  private String m_zip;
  private String m_country;
  private String m_phone;
  private String m_fax;
  private FundingSource m_fundingSource = FundingSource.NONE;
  private String m_notes;
  private Date m_reqTimestamp;
  private String m_reqReason;
  private String m_referredFrom;
  private PseudoProject m_pseudoProject = PseudoProject.NA;
  private Date m_otlDate;

  
  @Override
  @Id
  @Column(name = "userId")
  @Length(max = 200)
  @NotEmpty
  public String getUserId()
    {
    return m_userId;
    }
  
  /**
   * The id is stored exactly as given, so surrounding whitespace is kept and becomes part of the
   * key.
   */
  @Override
  public void setUserId(String id)
    {
    m_userId = id;
    }
  

  @Override
  @Column(name = "prefixName")
  @Length(max = 10)
  @NotEmpty
  public String getNamePrefix()
    {
    return m_namePrefix;
    }
  
  @Override
  public void setNamePrefix(String prefix)
    {
    m_namePrefix = prefix;
    }

  @Override
  @Column(name = "firstName")
  @Length(max = 50)
  @NotEmpty
  public String getFirstName()
    {
    return m_firstName;
    }
  
  @Override
  public void setFirstName(String name)
    {
    m_firstName = name;
    }
  
  @Override
  @Column(name = "middleName")
  @Length(max = 50)
  public String getMiddleName() 
    {
    return m_middleName;
    }

  @Override
  public void setMiddleName(String name) 
    {
    m_middleName = name;
    }
  
  @Override
  @Column(name = "lastName")
  @Length(max = 50)
  @NotEmpty
  public String getLastName()
    {
    return m_lastName;
    }
  
  @Override
  public void setLastName(String name)
    {
    m_lastName = name;
    }
  
  
  /**
   * The suffix is optional, with a 40-character limit.
   */
  @Override
  @Column(name = "suffixName")
  @Length(max = 40)
  public String getNameSuffix()
    {
    return m_nameSuffix;
    }

  @Override
  public void setNameSuffix(String suffix)
    {
    m_nameSuffix = suffix;
    }
  
  /**
   * Position, department and institution are each required and each limited to 100 characters.
   */
  @Override
  @Column(name = "position")
  @Length(max = 100)
  @NotEmpty
  public String getPosition()
    {
    return m_position;
    }
  
  @Override
  public void setPosition(String pos)
    {
    m_position = pos;
    }

  @Override
  @Column(name = "department")
  @Length(max = 100)
  @NotEmpty
  public String getDept()
    {
    return m_dept;
    }
  
  @Override
  public void setDept(String dept)
    {
    m_dept = dept;
    }
  
  @Override
  @Column(name = "institution")
  @Length(max = 100)
  @NotEmpty
  public String getInstitution()
    {
    return m_institution;
    }
  
  @Override
  public void setInstitution(String institution)
    {
    m_institution = institution;
    }
  
  @Override
  @Column(name = "addr1")
  @Length(max = 100)
  @NotEmpty
  public String getAddr1()
    {
    return m_addr1;
    }
  
  @Override
  public void setAddr1(String addr)
    {
    m_addr1 = addr;
    }
  
  @Override
  @Column(name = "addr2")
  @Length(max = 100)
  public String getAddr2()
    {
    return m_addr2;
    }
  
  @Override
  public void setAddr2(String addr)
    {
    m_addr2 = addr;
    }

  @Override
  @Column(name = "city")
  @Length(max = 100)
  @NotEmpty
  public String getCity()
    {
    return m_city;
    }
  
  @Override
  public void setCity(String city)
    {
    m_city = city;
    }
  
  /**
   * The property is named state but maps to the stateProvince column. It is required.
   */
  @Override
  @Column(name = "stateProvince")
  @Length(max = 100)
  @NotEmpty
  public String getState()
    {
    return m_state;
    }
  
  @Override
  public void setState(String state)
    {
    m_state = state;
    }
  
  /**
   * The property is named zip but is stored in postalCode. It is optional and limited to 50
   * characters.
   */
  @Override
  @Column(name = "postalCode")
  @Length(max = 50)
  public String getZip()
    {
    return m_zip;
    }
  
  @Override
  public void setZip(String zip)
    {
    m_zip = zip;
    }

  @Override
  @Column(name = "country")
  @Length(max = 100)
  @NotEmpty
  public String getCountry()
    {
    return m_country;
    }
  
  @Override
  public void setCountry(String country)
    {
    m_country = country;
    }
  
  /**
   * Phone and fax are both optional, with a 50-character limit each.
   */
  @Override
  @Column(name = "phone")
  @Length(max = 50)
  public String getPhone()
    {
    return m_phone;
    }
  
  @Override
  public void setPhone(String phone)
    {
    m_phone = phone;
    }
  
  @Override
  @Column(name = "fax")
  @Length(max = 50)
  public String getFax()
    {
    return m_fax;
    }
  
  @Override
  public void setFax(String fax)
    {
    m_fax = fax;
    }

  /**
   * The enum is converted by the Hibernate type registered as "fundingSource" and stored in
   * fundingSourceId. Passing null to the setter makes validation fail.
   */
  @Override
  @Column(name = "fundingSourceId")
  @Type(type = "fundingSource")
  @NotNull 
  public FundingSource getFundingSource()
    {
    return m_fundingSource;
    }
  
  @Override
  public void setFundingSource(FundingSource source)
    {
    m_fundingSource = source;
    }

  /**
   * The property is called accountNotes while the column is notes. It is optional and up to 4000
   * characters.
   */
  @Override
  @Column(name = "notes")
  @Length(max = 4000)
  public String getAccountNotes()
    {
    return m_notes;
    }

  @Override
  public void setAccountNotes(String notes)
    {
    m_notes = notes;
    }
  
  /**
   * Stored through the "preciseDate" Hibernate type, and required at validation time.
   */
  @Override
  @Column(name = "requestTimestamp")
  @Type(type = "preciseDate")
  @NotNull
  public Date getRequestTimestamp()
    {
    return m_reqTimestamp;
    }
  
  @Override
  public void setRequestTimestamp(Date timestamp)
    {
    m_reqTimestamp = timestamp;
    }

  /**
   * The request reason is required and may hold up to 4000 characters.
   */
  @Override
  @Column(name = "requestReason")
  @Length(max = 4000)
  @NotEmpty
  public String getRequestReason()
    {
    return m_reqReason;
    }
  
  @Override
  public void setRequestReason(String reason)
    {
    m_reqReason = reason;
    }
  
  /**
   * Optional free text, with the same 4000-character limit as the reason and notes.
   */
  @Override
  @Column(name = "referredFrom")
  @Length(max = 4000)
  public String getReferredFrom()
    {
    return m_referredFrom;
    }
  
  @Override
  public void setReferredFrom(String referredFrom)
    {
    m_referredFrom = referredFrom;
    }

  /**
   * Converted by the "pseudoProject" Hibernate type. The NA default keeps it non-null unless a
   * caller sets null.
   */
  @Override
  @Column(name = "pseudoProject")
  @Type(type = "pseudoProject")
  @NotNull 
  public PseudoProject getPseudoProject()
    {
    return m_pseudoProject;
    }
  
  @Override
  public void setPseudoProject(PseudoProject pseudoProject)
    {
    m_pseudoProject = pseudoProject;
    }

  /**
   * Ignores this instance's own fields and passes both arguments to the shared ProfileComparator,
   * so every DbProfile orders any two profiles the same way.
   */
  @Override
  public int compare(Profile o1, Profile o2)
    {
    return ProfileComparator.getComparator().compare(o1, o2);
    }

  @Override
  @Column(name = "otlDate")
  public Date getOtlDate()
    {
    return m_otlDate;
    }

  @Override
  public void setOtlDate(Date date)
    {
    m_otlDate = date;
    }

  }
