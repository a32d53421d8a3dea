/*
 * Maps an alternate name to the PgkbComm.AlternateNames table and renames the inherited id and
 * name columns to alternateNameId and alternateName. Each name points at one accession identifier
 * through the accessionId join column. It also carries a source, a validity flag and a type, and
 * the source and type are stored through custom Hibernate types. Ordering and equality both go
 * through the shared AlternateNameComparator, while the hash uses only the name.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.dramevel.api.AlternateName;
import org.dramevel.api.AlternateNameType;
import org.dramevel.api.DataSource;
import org.dramevel.exception.PgkbException;
import org.dramevel.model.AbstractNamedBasicObject;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.model.BasicObject;
import org.dramevel.util.comparators.AlternateNameComparator;

/**
 * This is JPA class represents an {@link AlternateName} object model, for persisting into the database.
 *
 */
@Entity
@Table(name = "AlternateNames", schema="PgkbComm")
@AttributeOverrides(value = { 
    @AttributeOverride(name = "id", column = @javax.persistence.Column(name = "alternateNameId")),
    @AttributeOverride(name = "name", column = @javax.persistence.Column(name = "alternateName")) })
public class DbAlternateName extends AbstractNamedBasicObject<AlternateName>
  implements AlternateName, ApprovableBasicObject {

  // Owning identifier; merges and refreshes cascade from this name to it, but saves and deletes do
  // not.
  private AccessionIdentifier m_object;
  // Source and type start as UNKNOWN so that their @NotNull columns are filled for a new name;
  // they become null only if a setter passes null.
  private DataSource m_source = DataSource.UNKNOWN;
  // New names count as valid until setValid(false) is called.
  private boolean m_valid = true;
  private AlternateNameType m_type = AlternateNameType.UNKNOWN;
  

  @Override
  @ManyToOne(targetEntity = DbAccessionIdentifier.class, 
    cascade={CascadeType.MERGE, CascadeType.REFRESH})
  @JoinColumn(name = "accessionId")
  public AccessionIdentifier getObject() {
    return m_object;
  }

  @Override
  public void setObject(AccessionIdentifier accId) {
    m_object = accId;
  }

  @Override
  @Column(name = "source")
  @Type(type = "dataSource")
  @NotNull
  public DataSource getSource() {
    return m_source;
  }

  @Override
  public void setSource(DataSource source) {
    m_source = source;
  }

  @Override
  @javax.persistence.Column(name = "valid")
  public boolean isValid() {
    return m_valid;
  }

  @Override
  public void setValid(boolean valid) {
    this.m_valid = valid;
  }

  @Override
  @javax.persistence.Column(name = "altNameType")
  @Type(type = "alternateNameType")
  @NotNull
  public AlternateNameType getType() {
    return m_type;
  }

  @Override
  public void setType(AlternateNameType type) {
    this.m_type = type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BasicObject approve(ApprovalContext context) throws PgkbException {
    // Nothing is approved here; always returns null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(AlternateName obj) {
    // The identity check returns 0 without consulting the comparator.
    if ( this == obj ) {
      return 0;
    }
    return AlternateNameComparator.getComparator().compare(this, obj);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // The hash depends only on the name, with 0 for a null name, so renaming an instance held in a
    // hash-based collection moves it to a different bucket.
    if ( null != getName() ) {
      return getName().hashCode();
    }
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    // Any AlternateName implementation can be equal to this one when the comparator returns 0, the
    // same test compareTo uses, so equality and ordering agree.
    return this == obj || obj instanceof AlternateName && 
      AlternateNameComparator.getComparator().compare(this, (AlternateName)obj) == 0;
  }
}
