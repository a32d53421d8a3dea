/*
 * Sixteen named flags, declared in this order, with no fields or behavior of their own.
 */
package org.dramevel.search;

public enum SearchFlag {
  ANNOTATED,
  CURATED,
  VIP,
  PD,
  PK,
  NEEDS_APPROVAL,
  NEEDS_GPML,
  GENOTYPE_DATA,
  PHENOTYPE_DATA,
  VARIANT_ANNOTATIONS,
  CLINICAL_ANNOTATIONS,
  DOSING_GUIDELINES,
  DRUG_LABEL,
  GENETIC_TESTS,
  HAPLOTYPES,
  PATHWAYS;
}
