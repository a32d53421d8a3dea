/*
 * A JPA entity for psnp.jsnp with one row per record, filled by JSnpSource from a record's header
 * line and the three lines that follow it. It is keyed on jsnpId, not variantId, so several rows
 * may share a variantId, but a repeated jsnpId collides on the key. Every field is a String,
 * including positions and lengths, so nothing here checks that they are numeric.
 */
package org.dramevel.dictionary.variant.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "psnp", name = "jsnp")
public class JSnp {
  private String m_variantId;
  private String m_jsnpId;
  private String m_variantPosition;
  private String m_gene;
  private String m_fivePrime;
  private String m_variant;
  private String m_threePrime;
  /**
   * processJsnpId in JSnpSource stores the text after '=' in these two fields. "allelePos=79"
   * becomes "79" and "totalLen=159" becomes "159".
   */
  private String m_allelePos;
  private String m_totalLen;
  
  public JSnp() {
  }

  @Column(name = "variantId")
  public String getVariantId() {
    return m_variantId;
  }

  public void setVariantId(String variantId) {
    this.m_variantId = variantId;
  }

  /**
   * jsnpId is the primary key, so JSnpSource must set it through processJsnpId before calling
   * session.save.
   */
  @Id
  @Column(name = "jsnpid")
  public String getJsnpId() {
    return m_jsnpId;
  }

  public void setJsnpId(String jsnpId) {
    this.m_jsnpId = jsnpId;
  }

  @Column(name = "variantPosition")
  public String getVariantPosition() {
    return m_variantPosition;
  }

  public void setVariantPosition(String variantPosition) {
    this.m_variantPosition = variantPosition;
  }

  @Column(name = "gene")
  public String getGene() {
    return m_gene;
  }

  public void setGene(String gene) {
    this.m_gene = gene;
  }

  @Column(name = "fivePrime")
  public String getFivePrime() {
    return m_fivePrime;
  }

  public void setFivePrime(String fivePrime) {
    this.m_fivePrime = fivePrime;
  }

  @Column(name = "variant")
  public String getVariant() {
    return m_variant;
  }

  public void setVariant(String variant) {
    this.m_variant = variant;
  }

  @Column(name = "threePrime")
  public String getThreePrime() {
    return m_threePrime;
  }

  public void setThreePrime(String threePrime) {
    this.m_threePrime = threePrime;
  }

  @Column(name = "allelePos")
  public String getAllelePos() {
    return m_allelePos;
  }

  public void setAllelePos(String allelePos) {
    this.m_allelePos = allelePos;
  }

  @Column(name = "totalLen")
  public String getTotalLen() {
    return m_totalLen;
  }

  public void setTotalLen(String totalLen) {
    this.m_totalLen = totalLen;
  }
}
