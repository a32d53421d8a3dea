package org.dramevel.model;

import com.sleepycat.persist.model.Persistent;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Baseclass for all objects that can be persisted to the database.
 *
 */
@Persistent
@MappedSuperclass
public abstract class AbstractBasicObject implements BasicObject {

  private long m_id = -1;
  /**
   * A negative version marks an object that has not been saved; CrossReference tests getVersion()
   * >= 0 to lock its resource fields.
   */
  private int m_version = -1;

  @Id
  public long getId() {
    return m_id;
  }
  public void setId(long id) {
    m_id = id;
  }


  /**
   * The version is used for versioning for optimistic locking.  Programmers should not normally put in a version themselves.
   */
  @Version
  @Column(name = "version", nullable = false)
  public int getVersion() {
    return m_version;
  }

  public void setVersion(int version) {
    m_version = version;
  }


  @Override
  public boolean equals(Object obj) {
    // Equal means same runtime class and same id, so two unsaved objects of one class (both id -1)
    // are equal.
    return this == obj ||
        ((obj instanceof BasicObject) &&
            new EqualsBuilder().
                append(this.getClass(), obj.getClass()).
                append(this.getId(), ((BasicObject)obj).getId()).
                isEquals()
        );
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields as equals.
    return new HashCodeBuilder(23, 29).
        append(this.getClass()).
        append(this.getId()).
        toHashCode();
  }

  @Override
  public String toString() {
    return getClass().getName() + " " + m_id;
  }
}
