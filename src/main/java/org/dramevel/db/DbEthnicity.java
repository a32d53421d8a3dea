/*
 * Maps an ethnic class record, holding an OmbEthnicity category and a free-text category name.
 * toString caches the string built by SubjectUtils and rebuilds it only after a setter has marked
 * it stale, while ordering is delegated to EthnicityComparator.
 */
package org.dramevel.db;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.dramevel.api.Ethnicity;
import org.dramevel.api.OmbEthnicity;
import org.dramevel.model.AbstractBasicObject;
import org.dramevel.util.SubjectUtils;
import org.dramevel.util.comparators.EthnicityComparator;

@Entity
@Table(name="EthnicClassesView")
@AttributeOverride(name="id", column=@Column(name="ethnicClassId"))
public class DbEthnicity extends AbstractBasicObject implements Ethnicity, Comparable {
  private OmbEthnicity m_nihCategory;
  private String m_category = null;

  private String m_value = null;
  /**
   * Starts true so that the first toString call builds the cached string.
   */
  private boolean m_isValueDirty = true;



  @Override
  @Column(name="nih_ethnicityId")
  @Type(type="ombEthnicity")
  public OmbEthnicity getNihCategory() {
    return m_nihCategory;
  }

  @Override
  public void setNihCategory(OmbEthnicity category) {
    m_nihCategory = category;
    // Changing either field invalidates the cached string.
    m_isValueDirty = true;
  }

  @Override
  @Column(name="ethnicClassName")
  public String getCategory() {
    return m_category;
  }

  @Override
  public void setCategory(String category) {
    m_category = category;
    m_isValueDirty = true;
  }

  @Override
  public String toString() {
    // Rebuilds lazily; for example, setCategory followed by two toString calls computes the string
    // once and returns the cached value the second time.
    if (m_isValueDirty) {
      m_value = SubjectUtils.getEthnicityString(this);
      m_isValueDirty = false;
    }
    return m_value;
  }

  @Override
  public int compareTo(Object obj) {
    // Creates a new comparator on every comparison and passes the raw Object through, so the
    // comparator decides how other types are handled.
    return new EthnicityComparator().compare(this, obj);
  }

}
