package org.dramevel.dictionary.variant.db;

/**
 * The Class AlfredVariant.
 */
public class AlfredVariant {
  
  /** The m_alfred id. */
  private String m_alfredId;
  /**
   * Both fields start null. Unlike the psnp entities beside it, this class has no persistence
   * annotations.
   */
  private String m_variantId;
  
  /**
   * Gets the AlfredID.
   *
   * @return the AlfredID
   */
  public String getAlfredId() {
    return m_alfredId;
  }
  
  /**
   * Sets the AlfredID.
   *
   * @param alfredId the AlfredID
   */
  public void setAlfredId(String alfredId) {
    this.m_alfredId = alfredId;
  }
  
  /**
   * Gets the variantID.
   *
   * @return the variantID
   */
  public String getVariantId() {
    return m_variantId;
  }
  
  /**
   * Sets the variantID.
   *
   * @param variantId the variantID
   */
  public void setVariantId(String variantId) {
    this.m_variantId = variantId;
  }


}
