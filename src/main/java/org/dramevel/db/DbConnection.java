/*
 * Maps one row of the connections table, linking two typed objects through a typed relationship,
 * with an association flag, pk and pd flags and a pmids string. The key is composite: object1 id,
 * object2 id and relationship id each carry @Id, and the class is Serializable to serve as its own
 * key. equals and hashCode use exactly those three ids, so two connections that differ only in
 * their types, flags or pmids count as the same.
 */
package org.dramevel.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.annotations.Type;
import org.dramevel.api.Connection;
import org.dramevel.model.ObjectType;

/**
 * Implementation of the {@link Connection}
 * 
 * 
 */
@Entity
@Table(name = "connections")
public class DbConnection implements Connection, Serializable
{
	private String m_object1Id;
	private ObjectType m_object1Type;
	private String m_object2Id;
	private ObjectType m_object2Type;
	private String m_relationshipId;
	private ObjectType m_relationshipType;
	private boolean m_isAssociated;
	private boolean m_pk;
	private boolean m_pd;
	private String m_pmids;

	@Id
	@Column(name = "object1id")
	@NotNull
	@Override
	public String getObject1Id()
	{
		return m_object1Id;
	}

	@Override
	public void setObject1Id(String object1Id)
	{
		m_object1Id = object1Id;
	}

	@Column(name = "object1type")
	@Type(type = "objectType")
	@NotNull
	@Override
	public ObjectType getObject1Type()
	{
		return m_object1Type;
	}

	@Override
	public void setObject1Type(ObjectType object1Type)
	{
		m_object1Type = object1Type;
	}

	@Id
	@Column(name = "object2id")
	@NotNull
	@Override
	public String getObject2Id()
	{
		return m_object2Id;
	}

	@Override
	public void setObject2Id(String object2Id)
	{
		m_object2Id = object2Id;
	}

	@Column(name = "object2type")
	@Type(type = "objectType")
	@NotNull
	@Override
	public ObjectType getObject2Type()
	{
		return m_object2Type;
	}

	@Override
	public void setObject2Type(ObjectType object2Type)
	{
		m_object2Type = object2Type;
	}

	@Id
	@Column(name="relid")
	@NotNull
	@Override
	public String getRelationshipId()
	{
		return m_relationshipId;
	}

	@Override
	public void setRelationshipId(String relationshipId)
	{
		m_relationshipId = relationshipId;
	}

	@Column(name="reltype")
	@Type(type = "objectType")
	@NotNull
	@Override
	public ObjectType getRelationshipType()
	{
		return m_relationshipType;
	}

	@Override
	public void setRelationshipType(ObjectType relationshipType)
	{
		m_relationshipType = relationshipType;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same three ids that equals compares, so equal connections always hash alike;
		// types and flags are left out on purpose of matching equals.
		return new HashCodeBuilder(19, 23).append(getObject1Id()).append(getObject2Id()).append(getRelationshipId()).toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;

		// The check is against the Connection interface, not this class, so any Connection
		// implementation with the same three ids compares equal.
		if (!(obj instanceof Connection))
			return false;

		Connection conn = (Connection)obj;
		return new EqualsBuilder().append(this.getObject1Id(), conn.getObject1Id())
								.append(this.getObject2Id(), conn.getObject2Id())
								.append(this.getRelationshipId(), conn.getRelationshipId()).isEquals();
	}

	@Column(name = "association")
	@Override
	public boolean isAssociated()
	{
		return m_isAssociated;
	}

	@Override
	public void setAssociated(boolean associated)
	{
		m_isAssociated = associated;
	}

	@Override
	public boolean isPk()
	{
		return m_pk;
	}

	@Override
	public void setPk(boolean pk)
	{
		m_pk = pk;
	}

	@Override
	public boolean isPd()
	{
		return m_pd;
	}

	@Override
	public void setPd(boolean pd)
	{
		m_pd = pd;
	}

	@Override
	public String getPmids()
	{
		return m_pmids;
	}

	@Override
	public void setPmids(String pmids)
	{
		m_pmids = pmids;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Needs all three types to be non-null, since getShortName is called on each; e.g.
		// relationship id r1, object ids a and b, associated with pk set gives "<relType>:r1 =
		// <type1>:a + <type2>:b [PK]".
		sb.append(getRelationshipType().getShortName()).append(":").append(getRelationshipId());
		sb.append(" = ");
		sb.append(getObject1Type().getShortName()).append(":").append(getObject1Id());
		// The association flag picks the joining sign: " + " when associated, " - " otherwise.
		sb.append((isAssociated() ? " + " : " - "));
		sb.append(getObject2Type().getShortName()).append(":").append(getObject2Id());
		// Both markers can appear, PK always before PD.
		if (isPk())
		{
			sb.append(" [PK]");
		}
		if (isPd())
		{
			sb.append(" [PD]");
		}
		return sb.toString();
	}
}
