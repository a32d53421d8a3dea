/*
 * Maps one row of sid_mesh, pairing a substance id string with a MeSH term to record that the
 * substance falls under that term. Rows are keyed by a generated integer from pdrug_sequence, so
 * the same sid and mesh pair can be stored more than once.
 */
package org.dramevel.dictionary.drug.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Bean for a MeSH term and a SID, indicating the SID is in the MeSH tree for terms.
 */
@Entity
@Table(schema = "PDrug", name = "sid_mesh")
public class PubChemSubstanceMesh {
  /**
   * Despite its name, this is the generated surrogate key in column id, not a MeSH identifier.
   */
  private int m_meshId;
  /**
   * Substance id kept as text in column sid.
   */
  private String m_substanceId;
  private String m_meshTerm;


  @Column(name = "mesh")
  public String getMeshTerm() {
    return m_meshTerm;
  }

  public void setMeshTerm(String meshTerm) {
    m_meshTerm = meshTerm;
  }

  @Column(name = "sid")
  public String getSubstanceId() {
    return m_substanceId;
  }

  public void setSubstanceId(String substanceId) {
    m_substanceId = substanceId;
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
