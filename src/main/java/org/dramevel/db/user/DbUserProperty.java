/*
 * Stores one typed value for a user as a row of PgkbComm.UserProperties, with the inherited id
 * mapped to the userPropertyId column. The user is referenced by an id string rather than an
 * entity link, and the type goes through the "userPropertyType" Hibernate type.
 */
package org.dramevel.db.user;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.dramevel.api.user.UserProperty;
import org.dramevel.api.user.UserPropertyType;
import org.dramevel.model.AbstractBasicObject;

@Entity
@Table(schema = "PgkbComm", name = "UserProperties")
@AttributeOverride(name = "id", column = @Column(name = "userPropertyId"))
public class DbUserProperty extends AbstractBasicObject implements UserProperty
  {
  /**
   * Only a plain user id string is kept, with no relation, so deleting a user does not cascade
   * here.
   */
  private String m_userId;
  private UserPropertyType m_type;
  private String m_value;
  
  @Override
  @Column(name = "userId")
  @NotNull
  public String getUserId()
    {
    return m_userId;
    }
  @Override
  public void setUserId(String userId)
    {
    m_userId = userId;
    }
  
  @Override
  @Column(name = "type")
  @Type(type = "userPropertyType")
  @NotNull
  public UserPropertyType getType()
    {
    return m_type;
    }
  @Override
  public void setType(UserPropertyType type)
    {
    m_type = type;
    }
  
  @Override
  @Column(name = "value")
  @NotNull
  public String getValue()
    {
    return m_value;
    }
  @Override
  public void setValue(String value)
    {
    m_value = value;
    }
  }
