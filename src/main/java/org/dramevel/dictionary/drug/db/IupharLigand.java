/*
 * Stores one row of iupharligands that pairs a ligand identifier string with an accession id
 * string under a generated integer key. With @Id on the getter, both string properties are
 * persisted under default column names.
 */
package org.dramevel.dictionary.drug.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity bean for an IUPHAR ligand.
 */
@Entity
@Table(schema = "pdrug", name = "iupharligands")
public class IupharLigand {
  /**
   * Primitive int, so it reads 0 until a value is assigned from pdrug_sequence.
   */
  private int m_ligandId;
  private String m_iupharLigandId;
  private String m_pgkbAccessionId;

  public String getIupharLigandId() {
    return m_iupharLigandId;
  }

  public void setIupharLigandId(String iupharLigandId) {
    m_iupharLigandId = iupharLigandId;
  }

  public String getPgkbAccessionId() {
    return m_pgkbAccessionId;
  }

  public void setPgkbAccessionId(String pgkbAccessionId) {
    m_pgkbAccessionId = pgkbAccessionId;
  }

  @Id
  @GeneratedValue(generator = "pdrug_sequence")
  public int getLigandId() {
    return m_ligandId;
  }

  public void setLigandId(int ligandId) {
    m_ligandId = ligandId;
  }
}
