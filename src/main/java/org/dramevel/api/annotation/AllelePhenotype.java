package org.dramevel.api.annotation;

import java.util.Date;

import org.dramevel.api.Approvable;
import org.dramevel.model.BasicObject;

/**
 * This interface defines a mapping between an allele/haplotype and a phenotype for a gene.
 */
public interface AllelePhenotype extends BasicObject, Comparable<AllelePhenotype>, Approvable<AllelePhenotype> {

  /**
   * Gets the allele/haplotype identifier.
   */
  String getAllele();

  /**
   * Sets the allele/haplotype identifier.
   */
  void setAllele(String allele);

  /**
   * Gets the phenotype.
   */
  String getPhenotype();

  /**
   * Sets the phenotype.
   */
  void setPhenotype(String phenotype);

  /**
   * Gets the last updated date.
   */
  Date getLastUpdated();
}
