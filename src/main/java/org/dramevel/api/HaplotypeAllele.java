/*
 * Holds one allele value at a variant location for a parent haplotype, along with a tag-SNP flag.
 * The parent has no setter here, and being comparable lets alleles sit in the haplotype's sorted
 * set.
 */
package org.dramevel.api;

import org.dramevel.api.annotation.VariantLocation;
import org.dramevel.model.BasicObject;

/**
 * Allele details for a haplotype.
 *
 */
@SuppressWarnings("unused")
public interface HaplotypeAllele extends BasicObject, Comparable<HaplotypeAllele>, Approvable<HaplotypeAllele> {


  Haplotype getParent();


  VariantLocation getLocation();

  void setLocation(VariantLocation location);


  String getAllele();

  void setAllele(String allele);


  boolean isTagSnp();

  void setTagSnp(boolean isTag);
}
