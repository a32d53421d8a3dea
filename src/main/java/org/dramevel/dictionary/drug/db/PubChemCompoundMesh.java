/*
 * Maps one row of cid_mesh, pairing a compound id string with a MeSH term to record that the
 * compound falls under that term. Every row has its own generated id from pdrug_sequence, and
 * nothing in the mapping makes a cid and mesh pair unique.
 */
package org.dramevel.dictionary.drug.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Bean for a MeSH term and a CID, indicating the CID is in the MeSH tree for terms.
 */
@Entity
@Table(schema = "PDrug", name = "cid_mesh")
public class PubChemCompoundMesh {
  /**
   * Despite its name, this is the generated row key in column id, not a MeSH identifier.
   */
  private int m_meshId;
  /**
   * Compound id held as text in column cid, whereas PubChemCompound keys on an Integer.
   */
  private String m_compoundId;
  private String m_meshTerm;


  @Column(name = "cid")
  public String getCompoundId() {
    return m_compoundId;
  }

  public void setCompoundId(String compoundId) {
    m_compoundId = compoundId;
  }

  @Column(name = "mesh")
  public String getMeshTerm() {
    return m_meshTerm;
  }

  public void setMeshTerm(String meshTerm) {
    m_meshTerm = meshTerm;
  }

  @Id
  @GeneratedValue(generator = "pdrug_sequence")
  @Column(name = "id")
  public int getMeshId() {
    return m_meshId;
  }

  public void setMeshId(int meshId) {
    m_meshId = meshId;
  }
}
