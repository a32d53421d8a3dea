/*
 * Maps rows of a read-only view of accession ids and names, with the id read from column
 * dramevelAccessionId, and defines equality, hashing and ordering over the accession id together
 * with the name.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Immutable;
import org.dramevel.model.AccessionIdentifier;
import org.dramevel.util.comparators.AccessionIdentifierComparator;

/**
 * POJO for readonly access to the view of accession ids with names.
 */
@Entity
@Table(name = "AccessionInfoView")
@AttributeOverride(name = "accessionId", column = @Column(name="dramevelAccessionId"))
@Immutable
public class DbAccessionIdentifier extends AbstractAccessionIdentifier 
{
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // Equality accepts any AccessionIdentifier implementation, not just this class, and compares
    // accession id and name, the same two fields hashCode uses.
    if (obj != null && obj instanceof AccessionIdentifier) {
      AccessionIdentifier accId = (AccessionIdentifier)obj;
      return new EqualsBuilder().append(getAccessionId(), accId.getAccessionId()).append(getName(), accId.getName()).isEquals();
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder(37, 41).append(getAccessionId()).append(getName()).toHashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int compareTo(Object obj) {
    if (this == obj) {
      return 0;
    }
    if (obj instanceof AccessionIdentifier) {
      return AccessionIdentifierComparator.getComparator().compare(this, (AccessionIdentifier)obj);
    }
    // Any object that is not an AccessionIdentifier is ranked after this one, because the result
    // for it is always -1.
    return -1;
  }
}
