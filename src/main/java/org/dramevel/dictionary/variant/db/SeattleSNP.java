/*
 * A JPA entity for psnp.seattle, filled by SeattleSnpSource with one row per six-field input line
 * and keyed on seattleSnpId. The input's strand column has no field here.
 */
package org.dramevel.dictionary.variant.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "psnp", name = "seattle")
public class SeattleSNP {
  private String m_seattleSnpId;
  private String m_chromosome;
  /**
   * A primitive long that reads 0 if never set. SeattleSnpSource passes an Integer, which is
   * unboxed and widened to long.
   */
  private long m_position;
  private String m_geneSymbol;
  private String m_variantId;

  public SeattleSNP() {
  }

  @Id
  @Column(name = "seattleSnpId")
  public String getSeattleSnpId() {
    return m_seattleSnpId;
  }

  public void setSeattleSnpId(String seattleSnpId) {
    this.m_seattleSnpId = seattleSnpId;
  }

  @Column(name = "chromosome")
  public String getChromosome() {
    return m_chromosome;
  }

  public void setChromosome(String chromosome) {
    this.m_chromosome = chromosome;
  }

  @Column(name = "position")
  public long getPosition() {
    return m_position;
  }

  public void setPosition(long position) {
    this.m_position = position;
  }

  @Column(name = "geneSymbol")
  public String getGeneSymbol() {
    return m_geneSymbol;
  }

  public void setGeneSymbol(String geneSymbol) {
    this.m_geneSymbol = geneSymbol;
  }

  @Column(name = "variantId")
  public String getVariantId() {
    return m_variantId;
  }

  public void setVariantId(String variantId) {
    this.m_variantId = variantId;
  }
}
