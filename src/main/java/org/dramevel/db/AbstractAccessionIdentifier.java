package org.dramevel.db;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.ObjectType;

/**
 * ABC for obtaining the attributes of an AccessionIdentifier.
 */
@MappedSuperclass
public abstract class AbstractAccessionIdentifier
        implements AccessionIdentifier
{
    private ObjectType m_objectType;
    private String m_accessionId;
    protected String m_name;
    private String m_symbol;
    private boolean m_hasGenotypicData;
    private boolean m_hasPhenotypicData;
    private boolean m_hasRelationshipData;
    private boolean m_isAnnotated;
    /**
     * -1 marks an object that has never been persisted. ApprovalContext queues any object with a
     * negative version for saving.
     */
    private int m_version = -1;
    /**
     * This is compared with the preview's sync version when approving. Any mismatch forces
     * approval, including -1 against a set value.
     */
    private int m_syncVersion = -1;

    ///////////////////////////////////////////////////////////////////////////////
    // AccessionIdentifier interface
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    @Id
    @Length(max = 20)
    public String getAccessionId()
    {
        return m_accessionId;
    }

    /**
     * Sets the accession ID of this object. An ID not beginning with "PA" must be numeric and gets "PA" prepended.
     * @param id the accession ID
     * @throws IllegalArgumentException if the ID neither begins with "PA" nor is numeric
     */
    @Override
    public void setAccessionId(String id)
    {
        // A null id throws NullPointerException here. "12345" becomes "PA12345", and "PA12345" is
        // stored unchanged. Anything else starting with "PA" is accepted without checking the
        // rest.
        if (!id.startsWith("PA"))
        {
            try
            {
                // The parsed value is discarded. This only rejects non-numeric ids and numbers
                // outside the long range.
                Long.parseLong(id);
            }
            catch (NumberFormatException ex)
            {
                throw new IllegalArgumentException("Invalid Accession Id '" + id + "'");
            }
            id = "PA" + id;
        }
        m_accessionId = id;
    }

    /**
     * Retrieves the type of object encoded by the accession Id.  Persisted in the database
     * as an object type Id, which is required and not nullable.
     *
     * @return the type of object encoded by the accession Id
     */
    @Override
    @Column(name = "dramevelObjTypeId")
    @Type(type = "objectType")
    @NotNull
    public ObjectType getObjectType()
    {
        return m_objectType;
    }

    public void setObjectType(ObjectType type)
    {
        m_objectType = type;
    }

    /**
     * Returns the object's name. If no name has been explicitly set, and an accession ID
     * is available, returns a default name based on the type of this object and the accession ID.
     * Otherwise, returns the name that has been set, or <code>null</code>.
     *
     * @return the object's name, based on an expression as noted above
     */
    @Override
    @Column(name = "name")
    @Length(max = 4000)
    public String getName()
    {
        // With the annotations on the getters, Hibernate reads this property through getName(). So
        // when no name was set, the derived default is what gets written to the name column.
        if (m_name == null && m_accessionId != null)
        {
            ObjectType type = getObjectType();
            if (type != null)
            {
                // For accession PA123 this returns the type's display name, a space, then "PA123".
                return type.getDisplayName() + " " + m_accessionId;
            }
            return m_accessionId;
        }
        return m_name;
    }

    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    @Override
    @Column(name = "symbol")
    @Length(max = 100)
    public String getSymbol()
    {
        return m_symbol;
    }

    @Override
    public void setSymbol(String symbol)
    {
        m_symbol = symbol;
    }

    /**
     * Column names differ from property names: genotype data maps to hasVariantData, and
     * relationship data to hasRelationData.
     */
    @Override
    @Column(name = "hasVariantData")
    public boolean getHasGenotypeData()
    {
        return m_hasGenotypicData;
    }

    @Override
    public void setHasGenotypeData(boolean hasData)
    {
        m_hasGenotypicData = hasData;
    }

    @Override
    @Column(name = "hasPhenotypeData")
    public boolean getHasPhenotypeData()
    {
        return m_hasPhenotypicData;
    }

    @Override
    public void setHasPhenotypeData(boolean hasData)
    {
        m_hasPhenotypicData = hasData;
    }

    @Override
    @Column(name = "hasRelationData")
    public boolean getHasRelationshipData()
    {
        return m_hasRelationshipData;
    }

    @Override
    public void setHasRelationshipData(boolean hasData)
    {
        m_hasRelationshipData = hasData;
    }

    @Override
    @Column(name = "isAnnotated")
    public boolean isAnnotated()
    {
        return m_isAnnotated;
    }

    @Override
    public void setAnnotated(boolean annotated)
    {
        m_isAnnotated = annotated;
    }

    /**
     * Hibernate manages this as the optimistic-lock version and increments it on each update.
     * Setting it by hand can make a flush fail as stale.
     */
    @Override
    @Version
    @Column(name = "version", nullable = false)
    public int getVersion()
    {
        return m_version;
    }

    @Override
    public void setVersion(int version)
    {
        m_version = version;
    }

    @Override
    @Column(name = "syncVersion")
    public int getSyncVersion()
    {
        return m_syncVersion;
    }

    @Override
    public void setSyncVersion(int version)
    {
        m_syncVersion = version;
    }

    /**
     * A debuggable representation. Returns getSymbol if it's not null,
     * otherwise toStrings getName, which in turn uses helpful defaults.
     */
    @Override
    public String toString()
    {
        if (m_symbol != null)
        {
            return m_symbol;
        }
        return getName();
    }
}
