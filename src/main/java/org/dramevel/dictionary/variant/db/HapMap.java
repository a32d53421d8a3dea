/*
 * Holds one variant's HapMap placement: id, allele, chromosome, genomic position, strand and
 * build. It has no persistence annotations, only getters and setters.
 */
package org.dramevel.dictionary.variant.db;

/**
 * This will capture the linkage disequilibrium information from the hapmap data.
 */
public class HapMap {

  private String variantId;
  private String variantAllele;
  private String chromosome;
  /**
   * A primitive long that is 0 when never set, so an unset position cannot be told apart from
   * position zero.
   */
  private long gpPosition;
  private String variantStrand;
  private String ncbiBuild;
  
  public HapMap() {
  }

  public String getVariantId() {
    return variantId;
  }

  public void setVariantId(String variantId) {
    this.variantId = variantId;
  }

  public String getVariantAllele() {
    return variantAllele;
  }

  public void setVariantAllele(String variantAllele) {
    this.variantAllele = variantAllele;
  }

  public String getChromosome() {
    return chromosome;
  }

  public void setChromosome(String chromosome) {
    this.chromosome = chromosome;
  }

  public long getGpPosition() {
    return gpPosition;
  }

  public void setGpPosition(long gpPosition) {
    this.gpPosition = gpPosition;
  }

  public String getVariantStrand() {
    return variantStrand;
  }

  public void setVariantStrand(String variantStrand) {
    this.variantStrand = variantStrand;
  }

  public String getNcbiBuild() {
    return ncbiBuild;
  }

  public void setNcbiBuild(String ncbiBuild) {
    this.ncbiBuild = ncbiBuild;
  }
  
}
